package se.obmevo.corbit.common.wcomponent.action;

import java.io.IOException;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.cargo.CargoTask;
import se.obmevo.corbit.common.cargo.ICargoServerDataSource;
import se.obmevo.util.StringUtil;

/**
 * Data model for {@link se.obmevo.corbit.common.wcomponent.action.ActionCargoModel}
 */
public abstract class ActionCargoModel extends AWorkflowActionModel implements ICargoServerDataSource {

  /**
   * {@link ActionCargoModel} implements {@link Serializable} through {@link AWorkflowActionModel}
   */
  private static final long serialVersionUID = 1L;

  /**
   * Property key for the retrieval of the VCID for the item
   */
  public static final String P_SERVER_VCID = "serverVCID";

  /**
   * Property key for the retrieval of the task to execute
   */
  public static final String P_TASK = "task";

  /**
   * Property key for the retrieval of the XML task setup
   */
  public static final String P_TASK_SETUP_XML = "xml-taskSetup";

  /**
   * Constant for accessing the input key for the action connection
   */
  public static final String INPUT_KEY_CONNECTION = "action.cargo.connection";

  /**
   * {@inheritDoc}
   */
  @Override
  public void createPossibleErrors(final List<WorkflowRuntimeError> lst) {
    // CONNECTION_FAILED is added on top of the common set.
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
  public String getCargoServerVCID() {
    // An unset VCID reads as an empty string.
    return getModelProperty(ActionCargoModel.P_SERVER_VCID, "");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getCargoTaskSetup() {
    try {
      // Any IOException while parsing gives null, so callers must handle a null setup.
      return StringUtil.getXMLRootElement(getModelProperty(ActionCargoModel.P_TASK_SETUP_XML, ""));
    }
    catch (IOException e) {
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getClassID() {
    // The class is abstract but fixes this ID, so subclasses share it unless they override it.
    return "system.action.cargo";
  }

  /**
   * Returns the task defined for this Cargo action.
   * 
   * @return The task assigned
   */
  public CargoTask getTask() {
    // An unset task parses as NONE.
    return CargoTask.parse(getModelProperty(ActionCargoModel.P_TASK, CargoTask.NONE.getValue()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setCargoServerVCID(final String serverVCID) {
    setModelProperty(ActionCargoModel.P_SERVER_VCID, serverVCID, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setCargoTaskSetup(final Element el) {
    try {
      // A TransformerException is swallowed; the caller gets no sign of the failure.
      setModelProperty(ActionCargoModel.P_TASK_SETUP_XML, el, false);
    }
    catch (TransformerException e) {}
  }

  /**
   * Sets the task for this action
   * 
   * @param type the type of task that is used by the action. Possible types
   *             are retrieved from {@link CargoTask}s
   */
  public void setTask(final CargoTask type) {
    // null is stored as NONE, matching the getter's default.
    setModelProperty(ActionCargoModel.P_TASK, type == null ? CargoTask.NONE.getValue() : type.getValue(), false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean willRemoveOriginalItem() {
    return false;
  }
}
