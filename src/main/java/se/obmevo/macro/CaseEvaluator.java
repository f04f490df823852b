/*
 * Lists the CASE comparison operators with their text, in the order a condition is searched for
 * them.
 */
package se.obmevo.macro;

/**
 * The comparison operators of a CASE condition. A condition is split at the first operator, in
 * declaration order, that occurs in its text, so longer operators come first.
 */
public enum CaseEvaluator {

	NOT_EQUALS("!="),
	LESS_OR_EQUALS("<="),
	GREATER_OR_EQUALS(">="),
	/**
	 * Placed after "<=" and ">=": if it came first, "a<=b" would split at "=" into "a<" and "b".
	 */
	EQUALS("="),
	LESS("<"),
	GREATER(">");

	private final String mstrValue;

	private CaseEvaluator(final String strValue) {
		mstrValue = strValue;
	}

	/**
	 * @return the operator text
	 */
	public String getValue() {
		return mstrValue;
	}
}
