/*
 * Maps the MATH macro's operator text to the operator that MacroUtil.calculateMathExpression
 * applies.
 */
package se.obmevo.macro;

/**
 * The operators of the MATH macro.
 */
public enum MathOperator {

	ADD("+"),
	SUBTRACT("-"),
	MULTIPLY("*"),
	DIVIDE("/"),
	MODULO("%"),
	POWER("^");

	private final String mstrValue;

	private MathOperator(final String strValue) {
		mstrValue = strValue;
	}

	/**
	 * Unlike other value enums this has no default: an unknown operator gives null, and
	 * {@link MacroUtil#calculateMathExpression} then fails rather than give a wrong number.
	 * 
	 * @param strValue the operator text, surrounding blanks ignored
	 * @return the operator, null for an unknown text
	 */
	public static MathOperator parse(final String strValue) {
		// Null counts as blank text, which matches no operator, so it gives null. " ^ " gives
		// POWER after trimming, but "**" gives null.
		final String strT = strValue == null ? "" : strValue.trim();

		for (final MathOperator op : values()) {
			if (op.mstrValue.equals(strT)) {
				return op;
			}
		}

		return null;
	}
}
