/*
 * Renders the character count of the first rendered parameter as a string, e.g. "hello" gives "5".
 * Parameters after the first are ignored.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

public class MacroLENGTH extends ACorbitMacro {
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
        return ("LENGTH");
    }

    // ------------------------------------------------------------------------------------------
    /**
     * Render a real macro.
     */
    @Override
    protected void renderMacroImpl(MacroResultContainer inResult)
        throws ParseException {
        // RENDER PARAMETERS
        renderParameters();
        // With no parameters the result container gets no part at all rather than "0".
        if (getRenderedParameterSize() > 0) {
            // String.length counts UTF-16 code units, so a character outside the Basic
            // Multilingual Plane, such as many emoji, counts as two.
            inResult.addPart(new MacroResultString(
                "" + getRenderedParameter(0).toString().length()));
        }
    }
}
