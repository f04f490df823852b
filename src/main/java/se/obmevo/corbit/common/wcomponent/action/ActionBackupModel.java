/*
 * Describes the backup action to the workflow: the runtime errors it can be set to handle, its
 * class identifier, and that the original item is kept after the backup.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

/**
 * Data model for {@link se.obmevo.corbit.common.wcomponent.action.ActionBackupModel}
 */
public class ActionBackupModel extends AWorkflowActionModel {

  /**
   * {@link ActionBackupModel} implements {@link Serializable} through {@link AWorkflowActionModel}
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
    // The two destination errors cover a backup target that is missing or cannot be accessed, in
    // addition to the generic errors listed around them.
    lst.add(WorkflowRuntimeError.DESTINATION_NOT_FOUND);
    lst.add(WorkflowRuntimeError.DESTINATION_NOT_ACCESSIBLE);
    lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getClassID() {
    return "system.action.backup";
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean willRemoveOriginalItem() {
    return false;
  }
}
