package se.obmevo.corbit.common.portfolio;

/**
 * How a Portfolio server is reached: with an API key, or with a user name and password.
 */
public enum PortfolioLoginType {

	API("api"),
	USER("user"),
	;


	/**
	 * Exact match; an unknown value or null returns USER.
	 */
	public static PortfolioLoginType parse(String strValue) {
		for (PortfolioLoginType type : values()) {
			if (type.getValue().equals(strValue)) {
				return type;
			}
		}
		return USER;
	}


	private String mstrValue;


	private PortfolioLoginType(String strValue) {
		mstrValue = strValue;
	}


	public String getValue() {
		return mstrValue;
	}
}
