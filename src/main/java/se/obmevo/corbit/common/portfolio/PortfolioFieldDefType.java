/*
 * Maps field-definition type strings to constants, falling back to UNKNOWN so that every
 * definition gets a type.
 */
package se.obmevo.corbit.common.portfolio;

/**
 * Data type of a Portfolio field definition, parsed from the JSON "type" of the definition. The
 * value is also part of the property keys under which an asset stores field values.
 */
public enum PortfolioFieldDefType {

	BOOLEAN("BOOLEAN"),
	DATETME("DATETIME"),
	DECIMAL("DECIMAL"),
	GEOJSON("GEOJSON"),
	GEOPOINT("GEOPOINT"),
	NUMBER("NUMBER"),
	PICTURE("PICTURE"),
	STRING("STRING"),
	TEXTBLOCK("TEXTBLOCK"),
	UNKNOWN("UNKNOWN"),
	URL("URL"),
	;


	/**
	 * Case-insensitive match; an unknown value or null returns UNKNOWN.
	 */
	public static PortfolioFieldDefType parse(String strValue) {
		for (PortfolioFieldDefType type : values()) {
			// equalsIgnoreCase is false for null, so null, "" and unrecognised types reach
			// UNKNOWN; "datetime" matches DATETME through its value "DATETIME".
			if (type.getValue().equalsIgnoreCase(strValue)) {
				return type;
			}
		}
		return UNKNOWN;
	}


	private String mstrValue;


	private PortfolioFieldDefType(String strValue) {
		mstrValue = strValue;
	}


	public String getValue() {
		return mstrValue;
	}
}
