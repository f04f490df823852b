/*
 * Chooses between two texts by testing a condition written as a string. parseCaseCondition splits
 * parameter 0 around an evaluator symbol. renderMacroImpl passes the resulting condition to
 * MacroUtil, then renders and emits parameter 1 if it holds and parameter 2 otherwise.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;
import se.obmevo.macro.CaseCondition;
import se.obmevo.macro.CaseEvaluator;
import se.obmevo.macro.MacroUtil;

public class MacroCASE extends ACorbitMacro {
	private static final long serialVersionUID = 1L;

	public String getMacroName() {
		return("CASE");
	}

	/**
	 * Evaluators are tried in the order CaseEvaluator.values() returns them, and the first one
	 * whose symbol occurs anywhere in the text is used, so a symbol listed earlier can match
	 * inside a longer one. The handler argument is not read.
	 */
	public static CaseCondition parseCaseCondition(String conditionText, HandlingModel handler) {
        CaseEvaluator[] 	evaluators 			= CaseEvaluator.values();
        int					iIndex;
        String 		 		leftOperand 		= null;
        String				rightOperand		= null;
        // This is the result when no symbol occurs: an empty-versus-empty NOT_EQUALS condition.
        CaseCondition		condition 			= new CaseCondition("", CaseEvaluator.NOT_EQUALS, "");
        int 				i;
        int 				evaluatorCount 		= evaluators.length;

        for (i = 0; i < evaluatorCount; i++) {
            if ((iIndex = conditionText.indexOf(evaluators[i].getValue())) != -1) {
                leftOperand = conditionText.substring(0, iIndex).toString();
                // Operands are not trimmed, so with symbol S the text 'x S y' gives the operands
                // 'x ' and ' y', spaces included.
                rightOperand = conditionText.substring(iIndex+evaluators[i].getValue().length()).toString();
                condition = new CaseCondition(leftOperand, evaluators[i], rightOperand);
                break;
            }
        }

        evaluators = null;
        leftOperand = null;
        rightOperand = null;

        return(condition);
    }



	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException {
        // Only the condition and the chosen branch are rendered; the other branch is never
        // rendered.
        this.renderParameter(0);

        if (MacroUtil.calculateCaseCondition(parseCaseCondition(this.getRenderedParameter(0).toString(), this.getHandler()))) {
            this.renderParameter(1);
            mr.addPart(new MacroResultString(this.getRenderedParameter(1).toString()));
        } else {
            this.renderParameter(2);
            mr.addPart(new MacroResultString(this.getRenderedParameter(2).toString()));
        }
	}
}
