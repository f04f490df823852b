package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

/**
 * Data model for {@link se.obmevo.corbit.common.wcomponent.action.ActionCharConverterModel}
 */
public class ActionCharConverterModel extends AWorkflowActionModel {

  /**
   * {@link ActionCharConverterModel} implements {@link Serializable} through {@link AWorkflowActionModel}
   */
  private static final long serialVersionUID = 1L;

  /**
   * Property key for accessing the conversion list
   */
  public static final String PROP_CONVERSION_LIST = ".conversionList";

  /**
   * {@inheritDoc}
   */
  @Override
  public void createPossibleErrors(final List<WorkflowRuntimeError> lst) {
    // Appends the common error set to the caller's list; existing entries are kept.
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
    return "system.action.charConverter";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean willRemoveOriginalItem() {
    // false: the original item stays in place after conversion.
    return false;
  }
}
