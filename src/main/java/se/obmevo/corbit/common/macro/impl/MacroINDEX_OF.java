/*
 * Renders, as a string, the position of the second parameter within the first, searching from an
 * optional third parameter; "-1" means not found.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroINDEX_OF extends ACorbitMacro {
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
        return ("INDEX_OF");
    }

    // ------------------------------------------------------------------------------------------
    /**
     * Render a real macro.
     */
    @Override
    protected void renderMacroImpl(MacroResultContainer inResult)
        throws ParseException {
        // DATA CONTAINER
        int iStart = 0;
        String strTmp = null;
        // RENDER PARAMETERS
        renderParameters();
        // PROCESS
        if (getRenderedParameterSize() == 3) {
            try {
                // The start is parsed as a double and truncated, so "2.9" starts at index 2; an
                // unparsable value is swallowed and the search starts at 0.
                iStart = (int)Double.parseDouble(getRenderedParameter(2).toString());
            } catch (Exception e) {
            }
        }
        // String.indexOf treats a negative start as 0 and returns -1 for a start past the end;
        // e.g. "banana", "an", 2 gives 3, skipping the match at 1.
        iStart = getRenderedParameter(0).toString().indexOf(getRenderedParameter(1).toString(),
            iStart);
        strTmp = "" + iStart;
        // RETURN RESULT
        inResult.addPart(AMacroResult.createStringToken(strTmp));
        // CLEANUP
        strTmp = null;
    }
}
