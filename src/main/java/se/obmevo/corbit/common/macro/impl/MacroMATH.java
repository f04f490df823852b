/*
 * Renders the result of applying the operator in the first parameter to the numbers in the second
 * and third, with an optional fourth parameter giving the number of decimals. MathOperator parses
 * the operator text and MacroUtil.calculateMathExpression does the arithmetic. An operand that is
 * missing or not a number is silently replaced by 0. The result is then formatted and stripped of
 * a trailing dot.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;
import se.obmevo.core.LUtil;
import se.obmevo.macro.MacroUtil;
import se.obmevo.macro.MathOperator;

public class MacroMATH extends ACorbitMacro {
    // ------------------------------------------------------------------------------------------
    /**
     * Opimization.
     */
    private static final long serialVersionUID = 1L;

    // ------------------------------------------------------------------------------------------
    /**
     * Return the name used in click, e.g. "DATE".
     */
    @Override
    public String getMacroName() {
        return ("MATH");
    }

    // ------------------------------------------------------------------------------------------
    /**
     * Render a real macro.
     */
    @Override
    protected void renderMacroImpl(MacroResultContainer inResult)
        throws ParseException {
        // VAR
        double dTmp;
        double dLeft = 0;
        double dRight = 0;
        String strTmp = null;
        // RENDER PARAMTERS
        renderParameters();
        // PARSE PARAMETERS
        try {
            // Any exception here, whether a parse failure or a missing parameter, leaves the
            // operand at 0, so "x" plus 5 gives 5.0.
            dLeft = Double.parseDouble(getRenderedParameter(1).toString());
        } catch (Exception e) {
        }
        try {
            dRight = Double.parseDouble(getRenderedParameter(2).toString());
        } catch (Exception e) {
        }
        // CALCULATE + RETURN
        dTmp = MacroUtil.calculateMathExpression(dLeft, MathOperator
            .parse(getRenderedParameter(0).toString()), dRight);
        // The branch is chosen by getParameterSize rather than the rendered count, and the decimal
        // count is trimmed before parsing, so " 2 " is accepted.
        if (getParameterSize() == 4) {
            int iTmp = Integer.parseInt(getRenderedParameter(3).toString().trim());
            strTmp = LUtil.formatDecimals(dTmp, iTmp);
        } else {
            // Concatenating a double always yields a decimal part, e.g. "4.0" for 2 times 2, and
            // very large or small values use exponent form such as "1.0E7".
            strTmp = "" + dTmp;
        }
        // FIX DECIMAL
        if (strTmp.endsWith(".")) {
            // Drops a trailing dot left by the formatting, so "4." becomes "4"; "4.0" is kept as
            // it is.
            strTmp = strTmp.substring(0, strTmp.length() - 1);
        }
        inResult.addPart(new MacroResultString(strTmp));
        // CLEAN
        strTmp = null;
    }
}
