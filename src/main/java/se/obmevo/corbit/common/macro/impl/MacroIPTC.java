/*
 * Renders one IPTC field of the current local file, picked by the numeric key given as the first
 * parameter. The IPTC map is cached in the handler's weak bucket under "source.iptc." plus the
 * file path, and FTUtil loads it only on a miss. The token is that key's entry, or an empty string
 * when the map is null or lacks it. A non-numeric key makes Integer.parseInt throw
 * NumberFormatException rather than give an empty token.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.util.FTUtil;

public class MacroIPTC extends ACorbitMacro {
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
        return ("IPTC");
    }

    // ------------------------------------------------------------------------------------------
    /**
     * Render a real macro.
     */
    @Override
    protected void renderMacroImpl(MacroResultContainer inResult)
        throws ParseException {
        // DATA CONTAINER
        Map<Integer, String> mapData = null;
        // RENDER PARAMETERS
        renderParameters();
        // LOAD IPTC
        mapData = (Map<Integer, String>)getHandler().getWeakBucketValue(
            "source.iptc." + calculateLocalFile().getFilePath());
        if (mapData == null) {
            try {
                mapData = FTUtil.loadIPTC(calculateLocalFile());
            } catch (IOException e) {
                // An IOException from loading is rethrown as a ParseException with error offset -1
                // and the IOException as its cause, since the render method only declares
                // ParseException.
                ParseException eT = new ParseException("Unknown error in macro " + getMacroName(),
                    -1);
                eT.initCause(e);
                throw (eT);
            }
            // The map is cached only after a load that did not throw, so a failed load leaves the
            // bucket unchanged and the next call tries again.
            getHandler().setWeakBucketValue("source.iptc." + calculateLocalFile().getFilePath(),
                mapData);
        }
        // RETURN RESULT
        inResult.addPart(AMacroResult.createStringToken(((mapData != null) && mapData
            .containsKey(Integer.parseInt(getRenderedParameter(0).toString()))) ? (mapData
            .get(Integer.parseInt(getRenderedParameter(0).toString()))) : ""));
        // CLEANUP
        mapData = null;
    }
}
