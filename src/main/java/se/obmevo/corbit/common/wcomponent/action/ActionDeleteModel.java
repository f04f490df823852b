/*
 * Configures the workflow action with class ID system.action.delete. It offers four possible
 * runtime errors, and its willRemoveOriginalItem returns true, unlike the database and email copy
 * actions.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

public class ActionDeleteModel extends AWorkflowActionModel
{	
	private static final long serialVersionUID = 1L;
	
	
	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst)
	{
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}
	
	@Override
	public String getClassID()
	{
		return "system.action.delete";
	}	
	
	@Override
	public boolean willRemoveOriginalItem()
	{
		return true;
	}
	
}
