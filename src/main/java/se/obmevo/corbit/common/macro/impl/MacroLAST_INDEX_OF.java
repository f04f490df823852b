/*
 * Renders, as a string, the last position of the second parameter within the first, searching
 * backwards from an optional third parameter; "-1" means not found.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroLAST_INDEX_OF extends ACorbitMacro {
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
        return ("LAST_INDEX_OF");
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
        iStart = getRenderedParameter(0).length();
        // Without a third parameter the start is the full length, so the whole string is searched;
        // lastIndexOf caps a start beyond the end at the last index.
        if (getRenderedParameterSize() == 3) {
            try {
                // The start is parsed as a double and truncated; an unparsable value is swallowed
                // and keeps the full length as the start.
                iStart = (int)Double.parseDouble(getRenderedParameter(2).toString());
            } catch (Exception e) {
            }
        }
        // The start limits where a match may begin; e.g. "banana", "an", 2 gives 1, while the same
        // search without the limit gives 3.
        iStart = getRenderedParameter(0).toString().lastIndexOf(getRenderedParameter(1).toString(),
            iStart);
        strTmp = "" + iStart;
        // RETURN RESULT
        inResult.addPart(AMacroResult.createStringToken(strTmp));
        // CLEANUP
        strTmp = null;
    }
}
