/*
 * Model for the stop action, class id "system.action.stopStation". It adds no error choices and
 * reports that the original item is kept.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

public class ActionStopWorkflowModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;






	/**
	 * The list is left exactly as passed in, so this action contributes no error options.
	 */
	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst) {
	}

	@Override
	public String getClassID() {
		return "system.action.stopStation";
	}



	@Override
	public boolean willRemoveOriginalItem() {
		return false;
	}

	
}
