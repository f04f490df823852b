package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.wcomponent.IWithIgnoreOption;

/**
 * Data model for {@link se.obmevo.corbit.common.wcomponent.action.ActionCopyModel}
 */
public class ActionCopyModel extends AWorkflowActionModel implements IWithIgnoreOption {

  /**
   * {@link ActionCopyModel} implements {@link Serializable} through {@link AWorkflowActionModel}
   */
  private static final long serialVersionUID = 1L;

  /**
   * Property key for the ignore if same flag
   */
  public static final String PROP_IGNORE_IF_SAME = "ignoreIfSame";

  /**
   * Property key for the create link flag
   */
  public static final String PROP_CREATE_LINK = "createLink";

  /**
   * Property key for the set modification time flag
   */
  public static final String PROP_SET_MODIFICATION_TIME = "setModTime";

  /**
   * {@inheritDoc}
   */
  @Override
  public void createPossibleErrors(final List<WorkflowRuntimeError> lst) {
    lst.add(WorkflowRuntimeError.ALL);
    lst.add(WorkflowRuntimeError.FIRST_ERROR);
    lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
    // The destination errors are listed because copying writes to a destination path.
    lst.add(WorkflowRuntimeError.DESTINATION_NOT_FOUND);
    lst.add(WorkflowRuntimeError.DESTINATION_NOT_ACCESSIBLE);
    lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getClassID() {
    return "system.action.copy";
  }

  /**
   * Gets if a link should be created to the original instead of creating a copy
   * 
   * @return true if creating a link instead of a copy
   */
  public boolean isCreatingLink() {
    // Only the exact string "true" counts; an unset or any other value reads as false.
    return "true".equals(this.getModelProperty(ActionCopyModel.PROP_CREATE_LINK, "false"));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isIgnoreIfSame() {
    // When true, an item whose destination already holds one with the same name is still valid for
    // the next transition instead of being put in error.
    return "true".equals(this.getModelProperty(ActionCopyModel.PROP_IGNORE_IF_SAME, "false"));
  }
  
  /**
   * Returns a flag indicating if the modification time of the original file should be kept in the copy or not.
   * 
   * @return true if the modification time of the original file should be kept, false if not
   */
  public boolean isSetModificationTime() {
    // Same exact-match rule: anything but "true" is false.
    return "true".equals(this.getModelProperty(ActionCopyModel.PROP_SET_MODIFICATION_TIME, "false"));
  }

  /**
   * Sets a flag to indicate if a link should be created to the original instead of a copy
   * 
   * @param f true to indicate that a link should be created
   */
  public void setCreateLink(final boolean f) {
    // Stored as the strings "true" and "false" so the getters' exact match on "true" holds.
    this.setModelProperty(ActionCopyModel.PROP_CREATE_LINK, f ? "true" : "false", false);
  }

  /**
   * Sets a flag to indicate if the item should just be ignored if the destination already contain an item with the same name
   * 
   * @param f true to indicate that ignoring copy is wanted
   */
  public void setIgnoreIfSame(final boolean f) {
    this.setModelProperty(ActionCopyModel.PROP_IGNORE_IF_SAME, f ? "true" : "false", false);
  }
  
  /**
   * Sets a flag to indicate if the file being copied should keep the original modification time of the original
   * 
   * @param f true to indicate that the modification time should be kept
   */
  public void setModificationTime(final boolean f) {
    // Pairs with isSetModificationTime despite the different name.
    this.setModelProperty(ActionCopyModel.PROP_SET_MODIFICATION_TIME, f ? "true" : "false", false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean willRemoveOriginalItem() {
    // Whether it makes a link or a copy, the original is left in place.
    return false;
  }
}
