/*
 * Maps colour modes to their lowercase option values, with RGB as the fallback.
 */
package se.obmevo.corbit.common.portfolio;

/**
 * Color mode of an asset derivative (image option "colorMode").
 */
public enum PortfolioImageColorspace {

	CMYK("cmyk"),
	GRAYSCALE("grayscale"),
	RGB("rgb"),
	UNCHANGED("unchanged"),
	;


	/**
	 * Exact match; an unknown value or null returns RGB.
	 */
	public static PortfolioImageColorspace parse(String strValue) {
		for (PortfolioImageColorspace type : values()) {
			if (type.getValue().equals(strValue)) {
				return type;
			}
		}
		// Also reached for "RGB" in upper case, since matching is exact; the derivative model uses
		// the same default when the option is unset.
		return RGB;
	}


	private String mstrValue;


	private PortfolioImageColorspace(String strValue) {
		mstrValue = strValue;
	}


	public String getValue() {
		return mstrValue;
	}
}
