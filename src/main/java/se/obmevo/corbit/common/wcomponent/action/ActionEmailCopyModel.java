/*
 * Configures the workflow action with class ID system.action.emailCopy and declares a .folder
 * property key. It offers the same five runtime errors as the database action, including
 * CONNECTION_FAILED, and returns false from willRemoveOriginalItem.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

public class ActionEmailCopyModel extends AWorkflowActionModel
{	
	private static final long serialVersionUID = 1L;
	
	public static final String PROP_FOLDER = ".folder";
	
	
	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst)
	{
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.CONNECTION_FAILED);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}
	
	@Override
	public String getClassID()
	{
		return "system.action.emailCopy";
	}	
	
	@Override
	public boolean willRemoveOriginalItem()
	{
		return false;
	}
	
}
