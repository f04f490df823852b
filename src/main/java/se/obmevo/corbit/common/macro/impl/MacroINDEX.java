package se.obmevo.corbit.common.macro.impl;

import se.obmevo.corbit.common.macro.AFilePathMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

/**
 * Renders getIndex() as a decimal string.
 */
public class MacroINDEX extends AFilePathMacro {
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
        return ("INDEX");
    }

    // ------------------------------------------------------------------------------------------
    /**
     * Returns true if this is a parameter macro.
     */
    @Override
    public boolean hasParameterVariant() {
        // Returning false means this macro takes no parameters; the render below reads none and
        // depends only on the index.
        return (false);
    }

    // ------------------------------------------------------------------------------------------
    /**
     * Render a real macro.
     */
    @Override
    protected void renderMacroImpl(MacroResultContainer inResult) {
        // RETURN RESULT
        inResult.addPart(new MacroResultString("" + getIndex()));
    }
}
