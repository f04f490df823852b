/*
 * Model for the unzip action, class id "system.action.unzip". It offers the generic error choices
 * plus destination-not-found and destination-not-accessible, and reports that the original item is
 * kept.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

public class ActionUnzipModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;



	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst) {
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.DESTINATION_NOT_FOUND);
		lst.add(WorkflowRuntimeError.DESTINATION_NOT_ACCESSIBLE);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}

	@Override
	public String getClassID() {
		return "system.action.unzip";
	}



	@Override
	public boolean willRemoveOriginalItem() {
		return false;
	}

	
}
