/*
 * Model for the rights-changer action, class id "system.action.rightsChanger". It defines three
 * int constants and a property key, offers only the generic error choices, and reports that the
 * original item is kept.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

public class ActionRightsChangerModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;


	public static final int OWNER = 0;
	public static final int GROUP = 1;
	public static final int OTHER = 2;
	/**
	 * The key includes its leading dot. It must match exactly wherever it is read or written.
	 */
	public static final String PROP_RIGHTS = ".rights";




	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst) {
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}

	@Override
	public String getClassID() {
		return "system.action.rightsChanger";
	}



	@Override
	public boolean willRemoveOriginalItem() {
		return false;
	}

	
}
