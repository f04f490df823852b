/*
 * Renders the name of the source's parent folder, passed through calculateName inherited from
 * MacroF. For an FTP source whose path has a slash, the folder is cut from the path between the
 * last two slashes. Otherwise the local source's getParentFileName is used, and with neither
 * source calculateName receives null.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroPF extends MacroF {
    // ------------------------------------------------------------------------------------------
    /**
     * Opimization.
     */
    private static final long serialVersionUID = 1L;

    // ------------------------------------------------------------------------------------------
    /**
     * Return the name used in click, e.g. "FILENAME".
     */
    @Override
    public String getMacroName() {
        return ("PF");
    }

    // ------------------------------------------------------------------------------------------
    /**
     * Render a real macro.
     */
    @Override
    protected void renderMacroImpl(MacroResultContainer inResult)
        throws ParseException {
        // DATA CONTAINER
        String strTmp = null;
        int iLastSlash;
        int iLast2Slash;
        // RENDER PARAMETERS
        renderParameters();
        // FIND PARENT FOLDER
        strTmp = getSourceFTP() == null ? null : getSourceFTP().getFilePath();
        iLastSlash = strTmp == null ? -1 : strTmp.lastIndexOf("/");
        // Searching from one before the last slash finds the slash ahead of it; e.g. "/a/b/c.txt"
        // gives 4 and 2, so the folder is "b". A last slash at index 0 makes this search return
        // -1.
        iLast2Slash = iLastSlash == -1 ? -1 : strTmp.lastIndexOf("/", iLastSlash - 1);
        // An FTP path without a slash falls through to the local file; "dir/f" has no second
        // slash, so the cut starts at 0 and gives "dir".
        strTmp = (getSourceFTP() != null) && (iLastSlash != -1) ? strTmp.substring(
            iLast2Slash == -1 ? 0 : iLast2Slash + 1, iLastSlash)
            : getSourceFile() == null ? null
                : getSourceFile().getParentFileName() == null ? null : getSourceFile()
                    .getParentFileName();
        // CALCULATE NAME
        strTmp = calculateName(strTmp);
        // RETURN RESULT
        inResult.addPart(AMacroResult.createStringToken(strTmp));
    }
}
