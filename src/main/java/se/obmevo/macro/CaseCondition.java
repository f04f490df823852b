/*
 * Holds the three parts of a CASE condition, fixed when it is built, for MacroUtil to evaluate.
 * Null operands are stored as empty strings, so the operand getters never return null.
 */
package se.obmevo.macro;

/**
 * A CASE condition: left operand, operator, right operand, evaluated by
 * {@link MacroUtil#calculateCaseCondition(CaseCondition)}.
 */
public class CaseCondition {

	private final String mstrLeft;
	private final CaseEvaluator mevaluator;
	private final String mstrRight;

	public CaseCondition(final String strLeft, final CaseEvaluator evaluator, final String strRight) {
		mstrLeft = strLeft == null ? "" : strLeft;
		// The evaluator is stored as given, so unlike the operands it can be null.
		mevaluator = evaluator;
		mstrRight = strRight == null ? "" : strRight;
	}

	public CaseEvaluator getEvaluator() {
		return mevaluator;
	}

	public String getLeftOperand() {
		return mstrLeft;
	}

	public String getRightOperand() {
		return mstrRight;
	}
}
