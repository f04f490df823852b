/*
 * Renders the last-modified time of the source file, or of the FTP source when there is no local
 * file, formatted with SimpleDateFormat. With two rendered parameters, the first is a signed day
 * offset such as "+3" or "-1" and the second is the date pattern. With any other nonzero count,
 * the first parameter is the pattern. With none, the default pattern of the default locale
 * applies. Nothing is added when neither source exists.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

public class MacroMOD extends ACorbitMacro {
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
        return ("MOD");
    }

    // ------------------------------------------------------------------------------------------
    /**
     * Returns true if this is a none parameter macro.
     */
    @Override
    public boolean hasNoParameterVariant() {
        return (true);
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
        // CREATE OBJECTS
        Date dateTmp = (getSourceFile() == null) && (getSourceFTP() == null) ? null : Calendar
            .getInstance().getTime();
        SimpleDateFormat formatDate = new SimpleDateFormat();
        // CALCULATE MOD
        if (dateTmp != null) {
            // The Date made from Calendar holds the current time only until this line replaces it
            // with the modification time in milliseconds since the epoch; the local file wins when
            // both sources exist.
            dateTmp.setTime(getSourceFile() != null ? getSourceFile().lastModified() : getSourceFTP()
                .getLastModified());
        }
        // APPLY PARAMETERS
        if (getRenderedParameterSize() > 0) {
            // Only exactly two parameters select the offset form; one, three or more take the
            // first parameter as the pattern.
            if (getRenderedParameterSize() == 2) {
                // OFFSET DATE BY DAYS
                int iStart = Integer
                    .parseInt(getRenderedParameter(0).toString().substring(1).trim());
                // The first character is always taken as the sign and dropped, so "-2" gives -2,
                // "+2" and "x2" give 2, and a bare "2" leaves an empty string that makes parseInt
                // throw NumberFormatException.
                iStart *= (getRenderedParameter(0).toString().charAt(0) == '-') ? -1 : 1;
                if (dateTmp != null) {
                    // Each day counts as exactly 24 hours in long arithmetic, e.g. 3 days add 3 ×
                    // 86,400,000 = 259,200,000 ms.
                    dateTmp.setTime(dateTmp.getTime() + (iStart * 24L * 60L * 60L * 1000L));
                }
                // APPLY FORMAT
                formatDate.applyPattern(getRenderedParameter(1).toString());
            } else {
                // applyPattern throws IllegalArgumentException for a malformed pattern, and the
                // exception leaves this method.
                formatDate.applyPattern(getRenderedParameter(0).toString());
            }
        }
        if (dateTmp != null) {
            inResult.addPart(new MacroResultString(formatDate.format(dateTmp)));
        }
        // CLEAN
        dateTmp = null;
        formatDate = null;
    }
}
