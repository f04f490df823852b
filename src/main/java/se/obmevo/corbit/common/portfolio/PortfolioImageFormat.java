/*
 * Maps output formats to their lowercase option values, falling back to JPEG.
 */
package se.obmevo.corbit.common.portfolio;

/**
 * Output file format of an asset derivative (image option "outputFileFormat").
 */
public enum PortfolioImageFormat {

	GIF("gif"),
	JPEG("jpeg"),
	PNG("png"),
	TIFF("tiff"),
	;


	/**
	 * Exact match; an unknown value or null returns JPEG.
	 */
	public static PortfolioImageFormat parse(String strValue) {
		for (PortfolioImageFormat type : values()) {
			if (type.getValue().equals(strValue)) {
				return type;
			}
		}
		// Because matching is exact, "tif" or "PNG" also return JPEG, the same value the
		// derivative model reads when the option is unset.
		return JPEG;
	}


	private String mstrValue;


	private PortfolioImageFormat(String strValue) {
		mstrValue = strValue;
	}


	public String getValue() {
		return mstrValue;
	}
}
