package se.obmevo.corbit.common.macro.impl;

import java.io.File;
import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

/**
 * Renders a last-modified time as epoch milliseconds.
 */
public class MacroMOD_TIME extends ACorbitMacro {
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
        return ("MOD_TIME");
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
        String strPath = null;
        // PROCESS
        if (getRenderedParameterSize() > 0) {
            strPath = getRenderedParameter(0).toString();
            // With a path parameter, renders that file's time. Nothing is added if the path is
            // empty or the file does not exist. File.lastModified gives 0 on I/O error.
            if ((strPath != null) && (strPath.length() > 0) && (new File(strPath)).exists()) {
                inResult.addPart(new MacroResultString("" + (new File(strPath)).lastModified()));
            }
        } else if (getSourceFile() != null || getSourceFTP() != null) {
            // Without parameters the source file is used, falling back to the FTP source. With
            // neither, nothing is added.
            inResult.addPart(new MacroResultString(""
                + (getSourceFile() != null ? getSourceFile().lastModified() : getSourceFTP()
                    .getLastModified())));
        }
    }
}
