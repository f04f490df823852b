/*
 * Maps derivative sources to their lowercase option values, falling back to ORIGINAL.
 */
package se.obmevo.corbit.common.portfolio;

/**
 * Image a derivative is made from (image option "source").
 */
public enum PortfolioImageSource {

	ORIGINAL("original"),
	PREVIEW("preview"),
	THUMBNAIL("thumbnail"),
	;


	/**
	 * Exact match; an unknown value or null returns ORIGINAL.
	 */
	public static PortfolioImageSource parse(String strValue) {
		for (PortfolioImageSource type : values()) {
			if (type.getValue().equals(strValue)) {
				return type;
			}
		}
		// Reached for null, "" or any other spelling such as "Preview", since matching is exact.
		return ORIGINAL;
	}


	private String mstrValue;


	private PortfolioImageSource(String strValue) {
		mstrValue = strValue;
	}


	public String getValue() {
		return mstrValue;
	}
}
