/*
 * Finds macros and escapes in macro text and works out the CASE and MATH operations. macroEnd
 * recognises one macro or escape at a '%', and bracketEnd finds the closing "]%" of its
 * parameters. The two call each other, so nested macros are skipped as a whole at any depth.
 * parseAndGetFirstLevelMacro and getMacroParameters both walk the text with macroEnd, so finding
 * spans and splitting parameters agree on what a macro is. Nothing is kept between calls; the only
 * shared field is a compiled pattern.
 */
package se.obmevo.macro;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Text helpers of the macro language: <code>%NAME%</code>, <code>%NAME[p1,p2]%</code> (the
 * parameters are macro text themselves), and the escapes <code>%%</code> and <code>%,</code>.
 */
public final class MacroUtil {

	/**
	 * Matches a plain decimal number with an optional sign and exponent, such as "-1.5e3", "3." or
	 * ".5", but not "1,5", "Infinity" or "NaN". That is why the Double.parseDouble calls below
	 * always succeed.
	 */
	private static final Pattern PATTERN_NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	private MacroUtil() {
	}

	/**
	 * Finds the end of the bracket content starting at iOffset (just after the '['), skipping
	 * escapes and nested macros.
	 * 
	 * @return the index one past the closing "]%", -1 when there is none
	 */
	private static int bracketEnd(final String strText, final int iOffset) {
		final int iM = strText.length();
		int k = iOffset;
		int iEnd;

		// Example: in "%A[%B[x]%]%" from offset 3, macroEnd skips "%B[x]%" to index 9, so the "]%"
		// at 7 belongs to the nested macro and the result is 11.
		while (k < iM) {
			if (strText.charAt(k) == ']' && k + 1 < iM && strText.charAt(k + 1) == '%') {
				return k + 2;
			}
			if (strText.charAt(k) == '%' && (iEnd = macroEnd(strText, k)) > 0) {
				k = iEnd;
				continue;
			}
			k++;
		}

		return -1;
	}

	/**
	 * Compares the operands of the condition, as numbers when both are numbers, otherwise as
	 * text. Blanks around the operands are ignored. A condition without operator (""
	 * {@link CaseEvaluator#NOT_EQUALS} "") is false.
	 * 
	 * @param condition the condition
	 * @return the outcome
	 */
	public static boolean calculateCaseCondition(final CaseCondition condition) {
		final String strLeft = condition.getLeftOperand().trim();
		final String strRight = condition.getRightOperand().trim();
		final int iCompare;

		// Both operands must match the number pattern to compare as numbers: "10" and "9" give 10
		// > 9, but "10" and "9a" compare as text, where "10" comes first.
		if (PATTERN_NUMBER.matcher(strLeft).matches() && PATTERN_NUMBER.matcher(strRight).matches()) {
			final double dLeft = Double.parseDouble(strLeft);
			final double dRight = Double.parseDouble(strRight);

			iCompare = dLeft < dRight ? -1 : dLeft > dRight ? 1 : 0;
		}
		else {
			// Case-sensitive comparison by UTF-16 code unit: "B" is less than "a".
			iCompare = strLeft.compareTo(strRight);
		}

		switch (condition.getEvaluator()) {
			case NOT_EQUALS:
				return iCompare != 0;
			case LESS_OR_EQUALS:
				return iCompare <= 0;
			case GREATER_OR_EQUALS:
				return iCompare >= 0;
			case LESS:
				return iCompare < 0;
			case GREATER:
				return iCompare > 0;
			case EQUALS:
			default:
				return iCompare == 0;
		}
	}

	/**
	 * @param dLeft the left operand
	 * @param op the operator
	 * @param dRight the right operand
	 * @return the result; division by 0 gives an infinite or NaN value
	 * @throws IllegalArgumentException for a null (unknown) operator
	 */
	public static double calculateMathExpression(final double dLeft, final MathOperator op, final double dRight) {
		if (op == null) {
			throw new IllegalArgumentException("Unknown math operator");
		}

		switch (op) {
			case ADD:
				return dLeft + dRight;
			case SUBTRACT:
				return dLeft - dRight;
			case MULTIPLY:
				return dLeft * dRight;
			case DIVIDE:
				return dLeft / dRight;
			case MODULO:
				// Java's % on doubles keeps the sign of the left operand: -7 % 3 gives -1 and 7 %
				// -3 gives 1.
				return dLeft % dRight;
			case POWER:
			default:
				return Math.pow(dLeft, dRight);
		}
	}

	/**
	 * Splits the text between <code>NAME[</code> and <code>]%</code> at its top-level commas. The
	 * parts are kept character for character: nothing is trimmed, empty parts are kept ("" gives
	 * one empty part), escapes (<code>%%</code>, <code>%,</code>) stay as written and nested
	 * macros are not split.
	 * 
	 * @param strContent the bracket content
	 * @return the parameters, at least one
	 */
	public static List<String> getMacroParameters(final String strContent) {
		final List<String> lst = new ArrayList<>();
		final int iM = strContent.length();
		int iStart = 0;
		int k = 0;
		int iEnd;

		// Example: "a,%B[x,y]%,c%,d" gives "a", "%B[x,y]%" and "c%,d", because macroEnd skips the
		// comma inside the nested macro and the escaped comma.
		while (k < iM) {
			if (strContent.charAt(k) == '%' && (iEnd = macroEnd(strContent, k)) > 0) {
				k = iEnd;
				continue;
			}
			if (strContent.charAt(k) == ',') {
				lst.add(strContent.substring(iStart, k));
				iStart = k + 1;
			}
			k++;
		}
		lst.add(strContent.substring(iStart));

		return lst;
	}

	/**
	 * Finds the end of the macro or escape whose '%' is at iOffset: <code>%%</code>,
	 * <code>%,</code>, <code>%NAME%</code> or <code>%NAME[..]%</code> with a name of capitals,
	 * digits and '_'.
	 * 
	 * @return the index one past its end, -1 when no macro starts there
	 */
	private static int macroEnd(final String strText, final int iOffset) {
		final int iM = strText.length();
		int j = iOffset + 1;

		if (j >= iM) {
			return -1;
		}
		if (strText.charAt(j) == '%' || strText.charAt(j) == ',') {
			return j + 1;
		}
		// A name must begin with a capital A–Z, so "%d%" and "%1%" are not macros and their '%'
		// stays text.
		if (!(strText.charAt(j) >= 'A' && strText.charAt(j) <= 'Z')) {
			return -1;
		}
		while (j < iM && ((strText.charAt(j) >= 'A' && strText.charAt(j) <= 'Z') || (strText.charAt(j) >= '0' && strText.charAt(j) <= '9') || strText.charAt(j) == '_')) {
			j++;
		}
		if (j < iM && strText.charAt(j) == '%') {
			return j + 1;
		}
		if (j < iM && strText.charAt(j) == '[') {
			// Example: "%D[yyyy]%" at 0 reaches '[' at 2, and bracketEnd from 3 finds "]%" at 7
			// and returns 9. Without a closing "]%" the result is -1.
			return bracketEnd(strText, j + 1);
		}

		return -1;
	}

	/**
	 * Finds the top-level macros and escapes of the text: every <code>%NAME%</code> and
	 * <code>%NAME[..]%</code>, known to the list or not, and the escapes <code>%%</code> and
	 * <code>%,</code>. What is inside a found macro is not searched.
	 * 
	 * @param strText the text
	 * @param lstMacro the macros and escapes the caller knows
	 * @return the spans found, in text order
	 */
	public static List<MacroItem> parseAndGetFirstLevelMacro(final String strText, final List<IMacro> lstMacro) {
		final List<MacroItem> lst = new ArrayList<>();
		final int iM = strText.length();
		int i = 0;
		int iEnd;

		while (i < iM) {
			iEnd = strText.charAt(i) == '%' ? macroEnd(strText, i) : -1;
			if (iEnd > 0) {
				lst.add(new MacroItem(i, iEnd));
				// Jumps past the whole span, so nested macros and the second '%' of "%%" are never
				// reported on their own: "a%%b%X%" gives spans 1–3 and 4–7.
				i = iEnd;
			}
			else {
				i++;
			}
		}

		return lst;
	}
}
