package se.obmevo.corbit.common;

import java.util.UUID;

/**
 * Class representing a connector specifying a component and connector ID.
 */
public class ComponentConnectorPair extends AHandler {
	private static final long serialVersionUID = 1L;

	private String mstrConnectorID;

	private String mstrComponentVIID;

	private String mstrEndName;

	/**
	 * Create a decorator based on the specified component name and connector.
	 * 
	 * @param strComponentVIID The component's view ID.
	 * @param strConnectorID The name of the connector to be wrapped.
	 * @param strName The name of the connector.
	 * @param strEndName The human readable identifier of the component this connector points to.
	 */
	public ComponentConnectorPair(String strComponentVIID, String strConnectorID, String strName, String strEndName) {
		// The UID is the name plus a random UUID, so pairs that share a name still get distinct
		// IDs. For example, name "out" gives "out - " followed by the UUID.
		this(strComponentVIID, strConnectorID, strName, strEndName, strName + " - " + UUID.randomUUID().toString());
	}

	/**
	 * Create a decorator based on the specified component name and connector.
	 * 
	 * @param strComponentVIID The component's view ID.
	 * @param strConnectorID The name of the connector to be wrapped.
	 * @param strName The name of the connector.
	 * @param strEndName The human readable identifier of the component this connector points to.
	 * @param strUID The ID of the handler.
	 */
	public ComponentConnectorPair(String strComponentVIID, String strConnectorID, String strName,
			String strEndName, String strUID) {
		super(strUID, strName);
		setConnectorID(strConnectorID);
		setComponentVIID(strComponentVIID);
		setEndName(strEndName);
	}

	/**
	 * Get the component's view ID this connector belongs to.
	 * 
	 * @return The component's view ID.
	 */
	public String getComponentVIID() {
		return mstrComponentVIID;
	}

	/**
	 * Get the name of the connector wrapped.
	 * 
	 * @return The name of the wrapped connector.
	 */
	public String getConnectorID() {
		// A null connector ID is read as an empty string, so callers always get a String back.
		return mstrConnectorID == null ? "" : mstrConnectorID;
	}

	/**
	 * Get the end's name.
	 * 
	 * @return The end's name the connector points to.
	 */
	public String getEndName() {
		return mstrEndName;
	}

	@Override
	public String getLogName() {
		// This name contains an HTML entity, so it is meant for HTML output. A null end name
		// appears here as the text "null".
		return getName() + " (" + getConnectorID() + ") &rarr; " + getEndName();
	}

	/**
	 * This handler is not a wrapper.
	 * 
	 * @return <code>false</code> always.
	 */
	@Override
	public boolean isWrapper() {
		return false;
	}

	/**
	 * Set the name of the connector to be wrapped.
	 * 
	 * @param strConnectorID The name of the connector to be wrapped.
	 */
	public void setConnectorID(String strConnectorID) {
		mstrConnectorID = strConnectorID;
	}

	/**
	 * Set the view ID of the component this connector applies on.
	 * 
	 * @param str The component's view ID.
	 */
	public void setComponentVIID(String str) {
		mstrComponentVIID = str;
	}

	/**
	 * Set the connector's end's readable name.
	 * 
	 * @param str The end's readable name.
	 */
	public void setEndName(String str) {
		mstrEndName = str;
	}

	@Override
	protected String toLogHead() {
		// These three header cells must match the three cells from toLogImpl in count and order.
		return "<th>Component VIID</th><th>Connector</th><th>End component</th>";
	}

	@Override
	protected String toLogImpl() {
		StringBuffer str = new StringBuffer();

		// The VIID is appended as is, so a null shows as "null", while a null end name below is
		// shown as "[none]".
		str.append("<td style=\"color: #c0c0c0\">").append(getComponentVIID()).append("</td>");
		str.append("<td>").append(getConnectorID()).append("</td>");
		str.append("<td>").append(getEndName() == null ? "[none]" : getEndName()).append("</td>");

		return str.toString();
	}
}
