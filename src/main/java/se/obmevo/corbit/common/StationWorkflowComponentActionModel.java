/*
 * An action workflow component that keeps its outputs as three parallel string lists in the
 * property model: keys, names and connector UIDs. Position i in each list belongs to the same
 * output. addOutput appends to all three with an empty UID, and setConnectorOutput later fills the
 * UID at the position of the matching key. The list hooks tell the base model that these lists
 * hold plain strings with an empty identifier. A pass-on connector UID is created on first read.
 */
package se.obmevo.corbit.common;

import java.util.UUID;

import se.obmevo.core.ReadonlyList;

@SuppressWarnings("unchecked")
public class StationWorkflowComponentActionModel extends AStationWorkflowComponentModel {

	private static final long serialVersionUID = 1L;
	private static final String P_CONNECTOR_PASSON_UID = "connector.passon.UID";
	private static final String P_OUTPUT_KEY_LIST = "outputKeyList";
	private static final String P_OUTPUT_NAME_LIST = "outputNameList";
	private static final String P_OUTPUT_UID_LIST = "outputUIDList";

	public StationWorkflowComponentActionModel() {
		super();
	}

	public void addOutput(String strKey, String strOutputName) {
		// Appends one entry to each list together under the key list's monitor, the same one
		// setConnectorOutput locks, so index i stays aligned across keys, names and UIDs. The UID
		// starts empty until a connector is set.
		synchronized (getOutputKeys()) {
			addToList(P_OUTPUT_KEY_LIST, strKey);
			addToList(P_OUTPUT_NAME_LIST, strOutputName);
			addToList(P_OUTPUT_UID_LIST, "");
		}
	}
	@Override
	protected Object createListItem(String strKey, String strIdentifier) {
		if (P_OUTPUT_KEY_LIST.equals(strKey)) {
			return new String();
		}
		if (P_OUTPUT_NAME_LIST.equals(strKey)) {
			return new String();
		}
		if (P_OUTPUT_UID_LIST.equals(strKey)) {
			return new String();
		}
		return super.createListItem(strKey, strIdentifier);
	}
	public String getConnectorPassonUID() {
		// An empty value counts as unset. A random UUID is then generated and stored, so later
		// calls return the same UID.
		String strUID = getModelProperty(P_CONNECTOR_PASSON_UID, "");
		if (strUID.isEmpty()) {
			strUID = UUID.randomUUID().toString();
			setConnectorPassonUID(strUID);
		}
		return strUID;
	}
	@Override
	protected String getListItemIdentifier(String strKey, Object item) {
		if (P_OUTPUT_KEY_LIST.equals(strKey)) {
			return "";
		}
		if (P_OUTPUT_NAME_LIST.equals(strKey)) {
			return "";
		}
		if (P_OUTPUT_UID_LIST.equals(strKey)) {
			return "";
		}
		return super.getListItemIdentifier(strKey, item);
	}
	public ReadonlyList<String> getOutputKeys() {
		return (ReadonlyList<String>) getList(P_OUTPUT_KEY_LIST);
	}
	public ReadonlyList<String> getOutputNames() {
		return (ReadonlyList<String>) getList(P_OUTPUT_NAME_LIST);
	}
	public ReadonlyList<String> getOutputUID() {
		return (ReadonlyList<String>) getList(P_OUTPUT_UID_LIST);
	}
	@Override
	protected Class<?> getPropertyListClass(String strKey) {
		if (P_OUTPUT_KEY_LIST.equals(strKey)) {
			return String.class;
		}
		if (P_OUTPUT_NAME_LIST.equals(strKey)) {
			return String.class;
		}
		if (P_OUTPUT_UID_LIST.equals(strKey)) {
			return String.class;
		}
		return super.getPropertyListClass(strKey);
	}
	@Override
	public StationWorkflowComponentType getWorkflowComponentType() {
		return StationWorkflowComponentType.ACTION;
	}
	public void setConnectorOutput(String strKey, String strUID) {
		synchronized (getOutputKeys()) {
			// Counts positions while scanning keys and updates only the first match. An unknown
			// key changes nothing. Example: with keys [a, b], setConnectorOutput("b", "u1") sets
			// the UID at index 1 to "u1".
			int iIndex = 0;
			for (String strK : getOutputKeys()) {
				if (strK.equals(strKey)) {
					setListItem(P_OUTPUT_UID_LIST, iIndex, strUID);
					break;
				}
				iIndex++;
			}
		}
	}
	public void setConnectorPassonUID(String strUID) {
		setModelProperty(P_CONNECTOR_PASSON_UID, strUID, false);
	}
}
