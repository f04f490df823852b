/*
 * Maps query operators to their camel-case JSON values and back, returning null for anything
 * unknown.
 */
package se.obmevo.corbit.common.portfolio;

/**
 * Operators of a Portfolio query term; the value is sent as the JSON "operator". AND joins
 * subqueries; NULL and NOT_NULL take no values; the others compare the field with the values.
 */
public enum PortfolioQueryOperator {

	AND("and"),
	CONTAINS("contains"),
	ENDS_WITH("endsWith"),
	EQUAL_VALUE("equalValue"),
	GREATER_THAN("greaterThan"),
	LESS_THAN("lessThan"),
	NOT_CONTAINS("notContains"),
	NOT_EQUAL_VALUE("notEqualValue"),
	NOT_NULL("notNull"),
	NULL("null"),
	OR("or"),
	STARTS_WITH("startsWith"),
	;


	/**
	 * Exact match; an unknown value or null returns null (a term without an operator is skipped).
	 */
	public static PortfolioQueryOperator parse(String strValue) {
		for (PortfolioQueryOperator type : values()) {
			// Case-sensitive and null-safe: "endsWith" gives ENDS_WITH, but "endswith" or null
			// gives null; the value "null" is a real operator, NULL, not a missing one.
			if (type.getValue().equals(strValue)) {
				return type;
			}
		}
		return null;
	}


	private String mstrValue;


	private PortfolioQueryOperator(String strValue) {
		mstrValue = strValue;
	}


	public String getValue() {
		return mstrValue;
	}
}
