/*
 * Comparison operators, each with the text that names it and flags for whether it needs a second
 * value and whether values must be dates; parse turns text back into an operator.
 */
package se.obmevo.corbit.common;

public enum Comparison {
	DATE_LESS_THAN("dateLessThan", true, true),
	DATE_LESS_THAN_OR_EQUALS("dateLessThanOrEquals", true, true),
	DATE_MORE_THAN("dateMoreThan", true, true),
	DATE_MORE_THAN_OR_EQUALS("dateMoreThanOrEquals", true, true),
	EQUALS("equals", true, false),
	/**
	 * HAS_VALUE is the only operator needing just one value.
	 */
	HAS_VALUE("hasValue", false, false),
	LESS_THAN("lessThan", true, false),
	LESS_THAN_OR_EQUALS("lessThanOrEquals", true, false),
	MORE_THAN("moreThan", true, false),
	MORE_THAN_OR_EQUALS("moreThanOrEquals", true, false),
	NOT_EQUALS("notEquals", true, false);

	/**
	 * Matching against getValue ignores case, and unknown or null text falls back to EQUALS, e.g.
	 * "MoreThan" gives MORE_THAN while "between" gives EQUALS.
	 */
	public static Comparison parse(String strValue) {
		for (Comparison data : values()) {
			if (data.getValue().equalsIgnoreCase(strValue)) {
				return data;
			}
		}

		return EQUALS;
	}

	private String mstrValue;
	private boolean mfRequireTwoValues;

	private boolean mfRequireDateFormat;

	private Comparison(String strValue, boolean fRequireTwoValues, boolean fRequireDateFormat) {
		mstrValue = strValue;
		mfRequireTwoValues = fRequireTwoValues;
		mfRequireDateFormat = fRequireDateFormat;
	}

	public String getValue() {
		return mstrValue;
	}

	public boolean isRequiringDateFormat() {
		return mfRequireDateFormat;
	}

	public boolean isRequiringTwoValues() {
		return mfRequireTwoValues;
	}
}
