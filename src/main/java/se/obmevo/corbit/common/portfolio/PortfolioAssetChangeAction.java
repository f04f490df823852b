/*
 * Maps each change action to its lowercase JSON value and back through parse.
 */
package se.obmevo.corbit.common.portfolio;

/**
 * What a field change of PortfolioAssetChangeActionModel does; the value is sent as the JSON "action".
 */
public enum PortfolioAssetChangeAction {

	ADD("add"),
	CLEAR("clear"),
	REMOVE("remove"),
	REPLACE("replace"),
	;


	/**
	 * Exact match; an unknown value or null returns null.
	 */
	public static PortfolioAssetChangeAction parse(String strValue) {
		for (PortfolioAssetChangeAction type : values()) {
			// Case-sensitive and null-safe, since equals with a null argument is false: "Add" and
			// null both yield null.
			if (type.getValue().equals(strValue)) {
				return type;
			}
		}
		return null;
	}


	private String mstrValue;


	private PortfolioAssetChangeAction(String strValue) {
		mstrValue = strValue;
	}


	public String getValue() {
		return mstrValue;
	}
}
