/*
 * Workflow action model with the class ID "system.action.emailMove" and a ".folder" property key.
 * It lists the five runtime error kinds it can report and answers false when asked whether it
 * removes the original item.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

/**
 * This workflow action moves an email object in an EMS folder.
 */
public class ActionEmailMoveModel extends AWorkflowActionModel {

	private static final long	serialVersionUID	= 1;

	/**
	 * Property for folder name.
	 */
	public static final String	PROP_FOLDER			= ".folder";

	@Override
	public void createPossibleErrors(final List<WorkflowRuntimeError> lst)
	{
		// Appends to the given list rather than replacing it, so entries the caller already added
		// are kept.
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.CONNECTION_FAILED);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}

	@Override
	public String getClassID()
	{
		return "system.action.emailMove";
	}

	@Override
	public boolean willRemoveOriginalItem()
	{
		return false;
	}
}
