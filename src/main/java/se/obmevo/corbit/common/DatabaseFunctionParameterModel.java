/*
 * Describes one parameter of a database function as string properties of AVersionModel: its value
 * and value type, its placement type and placement value, a date format, and a database ID and
 * deleted flag. The five-argument constructor runs the no-argument one, then fills every field
 * through the setters. Enum-typed fields are saved as their getValue() strings and parsed back on
 * read, with NONE as the fallback when nothing is stored.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

/**********************************************
 * 
 * Model class for a database function parameter
 *
 **********************************************/
public class DatabaseFunctionParameterModel extends AVersionModel implements IDatabaseModel {

	private static final long serialVersionUID = 1L;

	public static final String P_DATABASE_DELETED = "databaseDeleted";
	public static final String P_DATABASE_ID = "databaseID";
	public static final String P_DATE_FORMAT = "dateFormat";
	public static final String P_PLACEMENT_TYPE = "placementType";
	public static final String P_PLACEMENT_VALUE = "placementValue";
	public static final String P_VALUE_TYPE = "valueType";
	public static final String P_VALUE = "value";
	

	
	public DatabaseFunctionParameterModel() {
		super();
	}

	public DatabaseFunctionParameterModel(DatabaseParameterValueType valueType,
			DatabaseParameterPlacementType placementType, 
			String strPlacementValue,
			String strValue,
			String strDateFormat) {
		
		// this() must come first so the base constructor runs before any setter writes a property.
		this();
		
		// Null types are accepted here, because the type setters store null instead of calling
		// getValue().
		setValueType(valueType);
		setPlacementType(placementType);
		setPlacementValue(strPlacementValue);
		setValue(strValue);
		setDateFormat(strDateFormat);
	}

	@Override
	public int getDatabaseID() {
		// With no stored ID the default "-1" parses to -1; setDatabaseID writes negative IDs as
		// null.
		return Integer.parseInt(getModelProperty(P_DATABASE_ID, "-1"));
	}

	public String getDateFormat() {
		return getModelProperty(P_DATE_FORMAT, "");
	}

	public DatabaseParameterPlacementType getPlacementType() {
		// With no stored placement type, NONE's value is what gets parsed.
		return DatabaseParameterPlacementType.parse(getModelProperty(P_PLACEMENT_TYPE,
				DatabaseParameterPlacementType.NONE.getValue()));
	}

	public String getPlacementValue() {
		return getModelProperty(P_PLACEMENT_VALUE, "");
	}

	/**************************************************
	 * 
	 * Getters/setters
	 * 
	 **************************************************/

	public String getValue() {
		return getModelProperty(P_VALUE, "");
	}

	public DatabaseParameterValueType getValueType() {
		return DatabaseParameterValueType.parse(getModelProperty(P_VALUE_TYPE, DatabaseParameterValueType.NONE.getValue()));
	}

	@Override
	public boolean isDatabaseDeleted() {
		// Only the exact text "true" counts as deleted.
		return "true".equals(getModelProperty(P_DATABASE_DELETED, "false"));
	}

	@Override
	public void setDatabaseDeleted(boolean fDeleted) {
		setModelProperty(P_DATABASE_DELETED, fDeleted ? "true" : "false", false);
	}

	@Override
	public void setDatabaseID(int iID) {
		setModelProperty(P_DATABASE_ID, iID < 0 ? null : iID + "", false);
	}

	public void setDateFormat(String dateFormat) {
		setModelProperty(P_DATE_FORMAT, dateFormat, false);
	}
	
	public void setPlacementType(DatabaseParameterPlacementType type) {
		// A null type becomes a null property, so this setter does not throw where
		// CorbitUserModel.setRole would.
		setModelProperty(P_PLACEMENT_TYPE, type==null ? null : type.getValue(), false);
	}

	public void setPlacementValue(String placementValue) {
		setModelProperty(P_PLACEMENT_VALUE, placementValue, false);
	}

	
	public void setValue(String value) {
		setModelProperty(P_VALUE, value, false);

	}

	public void setValueType(DatabaseParameterValueType type) {
		setModelProperty(P_VALUE_TYPE, type==null ? null : type.getValue(), false);		
	}



}
