/*
 * Renders the first rendered parameter in lower case, e.g. "ABC" gives "abc". Further parameters
 * are ignored, and nothing is added when there are none.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

public class MacroLOWER extends ACorbitMacro {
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
        return ("LOWER");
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
        if (getRenderedParameterSize() > 0) {
            // toLowerCase() without arguments follows the default locale, so some letters, such as
            // the Turkish dotted and dotless I, lower differently depending on the platform
            // locale.
            inResult.addPart(new MacroResultString(getRenderedParameter(0).toString().toLowerCase()));
        }
    }
}
