/*
 * Describes the ad point action to the workflow: the runtime errors it can be set to handle,
 * including a failed connection, its class identifier, and that the original item stays in place
 * after it runs.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

/**
 * Data model for {@link se.obmevo.corbit.common.wcomponent.action.ActionAdPointModel}
 */
public class ActionAdPointModel extends AWorkflowActionModel {

  /**
   * {@link ActionAdPointModel} implements {@link Serializable} through {@link AWorkflowActionModel}
   */
  private static final long serialVersionUID = 1L;

  /**
   * {@inheritDoc}
   */
  @Override
  public void createPossibleErrors(final List<WorkflowRuntimeError> lst) {
    lst.add(WorkflowRuntimeError.ALL);
    lst.add(WorkflowRuntimeError.FIRST_ERROR);
    lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
    lst.add(WorkflowRuntimeError.CONNECTION_FAILED);
    lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getClassID() {
    return "system.action.adPoint";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean willRemoveOriginalItem() {
    // Returning false tells callers that the item is still at its source after this action runs.
    return false;
  }
}
