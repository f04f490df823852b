/*
 * Maps compression types to their lowercase option values, with NONE as the fallback.
 */
package se.obmevo.corbit.common.portfolio;

/**
 * Compression of an asset derivative (image option "compressionType").
 */
public enum PortfolioImageCompressionType {

	JPEG("jpeg"),
	LZW("lzw"),
	NONE("none"),
	ZIP("zip"),
	;


	/**
	 * Exact match; an unknown value or null returns NONE.
	 */
	public static PortfolioImageCompressionType parse(String strValue) {
		for (PortfolioImageCompressionType type : values()) {
			if (type.getValue().equals(strValue)) {
				return type;
			}
		}
		// Null, "" or a differently cased value such as "JPEG" all land here.
		return NONE;
	}


	private String mstrValue;


	private PortfolioImageCompressionType(String strValue) {
		mstrValue = strValue;
	}


	public String getValue() {
		return mstrValue;
	}
}
