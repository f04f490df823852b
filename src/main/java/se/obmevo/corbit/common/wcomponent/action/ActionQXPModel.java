/*
 * Model for the workflow action with class id "system.action.quark". It only declares its generic
 * error choices and reports that the original item is kept; it stores no properties of its own.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

public class ActionQXPModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;



	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst) {
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}

	@Override
	public String getClassID() {
		return "system.action.quark";
	}



	@Override
	public boolean willRemoveOriginalItem() {
		return false;
	}

	
}
