/*
 * Holds one metadata entry: a numeric ID and a string value, both stored as text properties and
 * converted when read.
 */
package se.obmevo.corbit.common.cargo;

import se.obmevo.core.APropertyModel;

public class CargoMetadataModel extends APropertyModel {

	private static final long serialVersionUID = 1L;

	private static final String P_METADATA_ID = "metaDataID";
	private static final String P_VALUE = "value";


	/**
	 * Returns -1 both when no ID is stored and when the stored text is not a valid integer.
	 */
	public int getMetadataID() {
		try {
			return Integer.parseInt(getModelProperty(P_METADATA_ID, "-1"));
		} catch (Exception ex) {
			// ignore
		}
		return -1;
	}

	public String getValue() {
		return getModelProperty(P_VALUE, "");
	}


	public void setMetadataID(int iID) {
		setModelProperty(P_METADATA_ID, iID + "", false);
	}

	public void setValue(String strValue) {
		setModelProperty(P_VALUE, strValue, false);
	}

}
