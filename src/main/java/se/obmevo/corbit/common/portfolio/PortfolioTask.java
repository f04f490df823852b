/*
 * Maps each task to its hyphenated value, with NONE standing for no task.
 */
package se.obmevo.corbit.common.portfolio;

/**
 * The task a Portfolio action runs; each has its own task model (PortfolioTask*Model).
 */
public enum PortfolioTask {

	GET_ASSET("get-asset"),
	GET_ASSET_DERIVATIVE("get-asset-derivative"),
	GET_ASSET_ORIGINAL("get-asset-original"),
	/**
	 * Empty value, so parse("") returns NONE.
	 */
	NONE(""),
	UPDATE_ASSET("update-asset"),
	UPDATE_FILE_NAME("update-file-name"),
	;


	/**
	 * Exact match; an unknown value or null returns NONE.
	 */
	public static PortfolioTask parse(String strValue) {
		for (PortfolioTask type : values()) {
			if (type.getValue().equals(strValue)) {
				return type;
			}
		}
		// Reached only for null or an unknown value, since "" already matched NONE in the loop;
		// both cases also give NONE.
		return NONE;
	}


	private String mstrValue;


	private PortfolioTask(String strValue) {
		mstrValue = strValue;
	}


	public String getValue() {
		return mstrValue;
	}
}
