package se.obmevo.corbit.common;

/**
 * Base object that holds information of a connector on workflow component.
 */
public class WorkflowConnectorBase {

	/**
	 * All three values are set only by the constructor and no setter exists, so a connector keeps
	 * its UID and keys for life. Nulls are stored unchecked.
	 */
	private String mstrUID;
	private String mstrColorKey;
	private String mstrTooltipKey;

	/**
	 * Creates base object that holds information of a connector on workflow component.
	 *
	 * @param strUID of connector
	 * @param strColorKey to use to find correct color in line with connector
	 * @param strTooltipKey to use to find correct tooltip
	 */
	public WorkflowConnectorBase(String strUID, String strColorKey, String strTooltipKey) {
		mstrUID = strUID;
		mstrColorKey = strColorKey;
		mstrTooltipKey = strTooltipKey;
	}

	/**
	 * @return key to use to find correct color in line with connector
	 */
	public String getColorKey() {
		return mstrColorKey;
	}

	/**
	 * @return key to use to find correct tooltip
	 */
	public String getTooltipKey() {
		return mstrTooltipKey;
	}

	/**
	 * @return UID of connector
	 */
	public String getUID() {
		return mstrUID;
	}

}
