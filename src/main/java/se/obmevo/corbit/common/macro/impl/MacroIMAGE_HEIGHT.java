/*
 * Renders the height of the current local file's image as a string token, in the unit named by the
 * optional first parameter, which defaults to "px". The image data map comes from the handler's
 * weak bucket under "source.imagedata." plus the local file path. It is loaded through FTUtil and
 * stored there only when that lookup returns null, so later macros on the same file can reuse it.
 * The token is the map value under "height." plus the unit, or an empty string when the map is
 * null or lacks that key.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.util.Map;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.util.FTUtil;

public class MacroIMAGE_HEIGHT extends ACorbitMacro {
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
        return ("IMAGE_HEIGHT");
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
        // DATA CONTAINER
        String strUnit = "px";
        Map<String, Object> mapImageData = null;
        // RENDER PARAMETERS
        renderParameters();
        // PROCESS
        if (getRenderedParameterSize() > 0) {
            // Any first parameter replaces the unit, so a parameter "mm" reads the key
            // "height.mm"; parameters after the first are rendered but ignored.
            strUnit = getRenderedParameter(0).toString();
        }
        // LOAD IMAGEDATA
        mapImageData = (Map<String, Object>)getHandler().getWeakBucketValue(
            "source.imagedata." + calculateLocalFile().getFilePath());
        // The cache key is the same one MacroIMAGE_WIDTH uses, so one load serves both macros for
        // a file; a null map is stored as well, and so the load repeats on each call.
        if (mapImageData == null) {
            mapImageData = FTUtil.loadImageData(calculateLocalFile(), null);
            getHandler().setWeakBucketValue("source.imagedata." + calculateLocalFile().getFilePath(),
                mapImageData);
        }
        // RETURN RESULT
        inResult.addPart(AMacroResult.createStringToken(((mapImageData != null) && mapImageData
            .containsKey("height." + strUnit)) ? (mapImageData.get("height." + strUnit)).toString()
            : ""));
        // CLEANUP
        strUnit = null;
        mapImageData = null;
    }
}
