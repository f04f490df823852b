/*
 * Holds a status text as a model property, reading back an empty string when none is set.
 */
package se.obmevo.corbit.common.www;

import java.io.Serializable;

import se.obmevo.core.APropertyModel;

public class ServerInformation extends APropertyModel implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final String P_STATUS = "status";

  public String getStatus() {
    return getModelProperty(P_STATUS,"");
  }

  public void setStatus(String strStatus) {
    setModelProperty(P_STATUS, strStatus, false);
  }

  /**
   * The log form is fixed and leaves out the status.
   */
  public String toLogString() {
    return "ServerInformation[]";
  }
}
