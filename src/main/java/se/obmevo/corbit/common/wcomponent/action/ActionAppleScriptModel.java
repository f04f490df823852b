package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

/**
 * Data model for {@link se.obmevo.corbit.common.wcomponent.action.ActionAppleScriptModel}
 */
public class ActionAppleScriptModel extends AWorkflowActionModel {

  /**
   * {@link ActionAppleScriptModel} implements {@link Serializable} through {@link AWorkflowActionModel}
   */
  private static final long serialVersionUID = 1L;

  /**
   * Property key for accessing the applescript
   */
  public static final String PROP_SCRIPT = ".script";

  /**
   * {@inheritDoc}
   */
  @Override
  public void createPossibleErrors(final List<WorkflowRuntimeError> lst) {
    // Appends to the caller's list rather than replacing it, so existing entries remain.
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
    return "system.action.appleScript";
  }

  /**
   * Returns the applescript saved for this item
   * 
   * @return the applescript saved
   */
  public String getScript() {
    // An unset script reads back as an empty string, not null.
    return getModelProperty(ActionAppleScriptModel.PROP_SCRIPT, "");
  }

  /**
   * Sets the applescript this item will use
   * 
   * @param script The new applescript
   */
  public void setScript(final String script) {
    // This key starts with a dot, unlike most keys here. Renaming it would leave scripts saved
    // under the old key unread.
    setModelProperty(ActionAppleScriptModel.PROP_SCRIPT, script, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean willRemoveOriginalItem() {
    return false;
  }
}
