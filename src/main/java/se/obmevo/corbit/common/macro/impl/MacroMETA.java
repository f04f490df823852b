/*
 * Renders the value stored under the first rendered parameter in the macro's meta map, using the
 * value's toString form. Nothing is added when there are no parameters, when the meta map is null,
 * or when the key is missing or maps to null.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

public class MacroMETA extends ACorbitMacro {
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
        return ("META");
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
        // PROCESS
        if (getRenderedParameterSize() > 0) {
            // The lookup key is the rendered parameter converted to a String, so only entries with
            // String-equal keys match.
            Object objTmp = getMeta() == null ? null : getMeta().get(getRenderedParameter(0)
                .toString());
            // A missing value adds no part at all, unlike the IMAGE and JSON macros here, which
            // add an empty string token.
            if (objTmp != null) {
                inResult.addPart(new MacroResultString(objTmp.toString()));
            }
            objTmp = null;
        }
    }

}
