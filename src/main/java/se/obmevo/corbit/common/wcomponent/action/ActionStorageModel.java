/*
 * Model for the storage action. It declares the index macro, the limit keys and a
 * modification-time key. It offers destination-not-found and destination-not-accessible besides
 * the generic error choices, and reports that the original item is kept.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

public class ActionStorageModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;


	/**
	 * "%INDEX%" is exposed only as a constant. This class does not substitute it anywhere itself.
	 */
	public static final String INDEX_MACRO = "%INDEX%";


	public static final String PROP_LIMIT_COUNT = ".limitCount";
	public static final String PROP_LIMIT_SIZE = ".limitSize";
	public static final String PROP_SET_MODIFICATION_TIME = "setModTime";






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
		return "system.action.storage";
	}



	@Override
	public boolean willRemoveOriginalItem() {
		return false;
	}

	
}
