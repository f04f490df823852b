/*
 * Renders the trimmed first parameter with its line breaks collapsed into spaces. Each break
 * sequence in RETURN_CHAR is replaced in turn by one space, or removed when the character before
 * it is already a space, so a break never produces a double space. CR LF and LF CR are handled
 * before lone CR and LF, so a two-character break becomes one space, not two.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

public class MacroNR extends ACorbitMacro {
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
        return ("NR");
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
        // PROCESS REPLACEMENT
        StringBuffer strResult = new StringBuffer(getRenderedParameter(0).toString().trim());
        int iStart;
        // CYCLE RETURN
        for (int iR = 0, iRM = RETURN_CHAR.length; iR < iRM; iR++) {
            iStart = strResult.indexOf(RETURN_CHAR[iR]);
            // The search restarts from the start after each replacement, since replacing shortens
            // the buffer; e.g. "a\r\nb" becomes "a b", and "a \nb" also becomes "a b".
            for (; iStart != -1; iStart = strResult.indexOf(RETURN_CHAR[iR])) {
                // Trimming removes leading CR and LF, and the first character is never replaced,
                // so a break is never at index 0 and iStart - 1 stays in range.
                strResult.replace(iStart, iStart + RETURN_CHAR[iR].length(),
                    strResult.charAt(iStart - 1) != ' ' ? " " : "");
            }
        }
        // APPEND
        inResult.addPart(new MacroResultString(strResult.toString()));
        // CLEANUP
        strResult = null;
    }

    /**
     * The break sequences are built from bytes in the default charset, with 13 as carriage return
     * and 10 as line feed; order matters, as two-character pairs must precede the single
     * characters.
     */
    private static String[] RETURN_CHAR = { new String(new byte[] { 13, 10 }),
        new String(new byte[] { 10, 13 }), new String(new byte[] { 13 }),
        new String(new byte[] { 10 }) };
}
