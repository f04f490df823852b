package se.obmevo.corbit.common;

import se.obmevo.core.APropertyModel;

/**
 * Model access object for links between workflow components.
 * 
 */
public class WorkflowMapLinkModel extends APropertyModel
{

	/**
	 * Fixed at 1, so serialized instances stay readable only while the class shape stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	// Properties

	/**
	 * UID of destination component (is equal to VIID)
	 */
	public static final String P_DESTINATION_COMPONENT_VIID = "destinationComponentVIID";

	/**
	 * UID of connector at link destination
	 */
	public static final String P_DESTINATION_CONNECTOR_UID = "destinationConnectorUID";

	/**
	 * UID of source component (is equal to VIID)
	 */
	public static final String P_SOURCE_COMPONENT_VIID = "sourceComponentVIID";

	/**
	 * UID of connector at link source
	 */
	public static final String P_SOURCE_CONNECTOR_UID = "sourceConnectorUID";

	/**
	 * Creates model access object for links between workflow components.
	 */
	public WorkflowMapLinkModel()
	{
		super();
	}

	/**
	 * Creates a link between two connectors on different components.
	 *
	 * @param strSourceComponentVIID of source connector
	 * @param strSourceConnectorUID of source connector
	 * @param strDestinationComponentVIID of destination connector
	 * @param strDestinationConnectorUID of destination connector
	 */
	public WorkflowMapLinkModel(String strSourceComponentVIID, String strSourceConnectorUID,
		String strDestinationComponentVIID, String strDestinationConnectorUID)
	{
		// this() runs the base construction before any property is written. Each argument is
		// stored under its own key, so the four setters can run in any order.
		this();
		setSourceComponentVIID(strSourceComponentVIID);
		setSourceConnectorUID(strSourceConnectorUID);
		setDestinationComponentVIID(strDestinationComponentVIID);
		setDestinationConnectorUID(strDestinationConnectorUID);
	}

	/** @see WorkflowMapLinkModel#P_DESTINATION_COMPONENT_VIID */
	public String getDestinationComponentVIID()
	{
    // Unset properties are read with an empty string as default, so an empty result means "not
    // set".
    return getModelProperty(P_DESTINATION_COMPONENT_VIID, "");
	}

	/** @see WorkflowMapLinkModel#P_DESTINATION_CONNECTOR_UID */
	public String getDestinationConnectorUID()
	{
    return getModelProperty(P_DESTINATION_CONNECTOR_UID, "");
	}

	/** @see WorkflowMapLinkModel#P_SOURCE_COMPONENT_VIID */
	public String getSourceComponentVIID()
	{
    return getModelProperty(P_SOURCE_COMPONENT_VIID, "");
	}

	/** @see WorkflowMapLinkModel#P_SOURCE_CONNECTOR_UID */
	public String getSourceConnectorUID()
	{
    return getModelProperty(P_SOURCE_CONNECTOR_UID, "");
	}

	/** @see WorkflowMapLinkModel#P_DESTINATION_COMPONENT_VIID */
	public void setDestinationComponentVIID(String strDestinationComponentVIID)
	{
    // The setters all pass false as the third argument, matching the other property writes in this
    // package.
    setModelProperty(P_DESTINATION_COMPONENT_VIID, strDestinationComponentVIID, false);
	}

	/** @see WorkflowMapLinkModel#P_DESTINATION_CONNECTOR_UID */
	public void setDestinationConnectorUID(String strDestinationConnectorUID)
	{
    setModelProperty(P_DESTINATION_CONNECTOR_UID, strDestinationConnectorUID, false);
	}

	/** @see WorkflowMapLinkModel#P_SOURCE_COMPONENT_VIID */
	public void setSourceComponentVIID(String strSourceComponentVIID)
	{
    setModelProperty(P_SOURCE_COMPONENT_VIID, strSourceComponentVIID, false);
	}

	/** @see WorkflowMapLinkModel#P_SOURCE_CONNECTOR_UID */
	public void setSourceConnectorUID(String strSourceConnectorUID)
	{
    setModelProperty(P_SOURCE_CONNECTOR_UID, strSourceConnectorUID, false);
	}

  /**
   * @see Object#toString()
   */
  @Override
  public String toString()
  {
    // Example output: "Link[source (A - out) destination(B - in)]". There is no space between
    // "destination" and its parenthesis.
    return "Link[" +
      "source (" +
      getSourceComponentVIID() +
      " - " +
      getSourceConnectorUID() +
      ") " +
      "destination(" +
      getDestinationComponentVIID() +
      " - " +
      getDestinationConnectorUID() +
      ")" +
      "]";
  }
  
  
}
