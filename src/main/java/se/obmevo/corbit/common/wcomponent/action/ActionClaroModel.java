package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

/**
 * Data model for {@link se.obmevo.corbit.common.wcomponent.action.ActionClaroModel}
 */
public class ActionClaroModel extends AWorkflowActionModel {

  /**
   * {@link ActionClaroModel} implements {@link Serializable} through {@link AWorkflowActionModel}
   */
  private static final long serialVersionUID = 1L;

  /**
   * Property key for the Claro server location
   */
  public static final String PROP_CLARO_SERVER = "claroServer";

  /**
   * Property key for the Claro server port
   */
  public static final String PROP_CLARO_PORT = "claroPort";

  /**
   * Property key for the Claro channel
   */
  public static final String PROP_CHANNEL = "channel";

  /**
   * {@inheritDoc}
   */
  @Override
  public void createPossibleErrors(final List<WorkflowRuntimeError> lst) {
    // Appends the common error set to the caller's list; entries already present are kept.
    lst.add(WorkflowRuntimeError.ALL);
    lst.add(WorkflowRuntimeError.FIRST_ERROR);
    lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
    lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getClassID() {
    // Fixed ID for this action type; other keys here are plain property names.
    return "system.action.claro";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean willRemoveOriginalItem() {
    // false: the original item stays in place after this action.
    return false;
  }
}
