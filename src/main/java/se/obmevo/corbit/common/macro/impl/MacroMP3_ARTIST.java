/*
 * Picks the "artist" entry out of the string map passed to getMP3Data, the hook this class
 * overrides from AMacroMP3, and goes by the macro name MP3_ARTIST.
 */
package se.obmevo.corbit.common.macro.impl;

import java.util.Map;

public class MacroMP3_ARTIST extends AMacroMP3 {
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
        return ("MP3_ARTIST");
    }

    // ------------------------------------------------------------------------------------------
    /**
     * Return the MP3 value for this macro.
     */
    @Override
    protected String getMP3Data(Map<String, String> inData) {
        // The null and containsKey checks make a null map or a missing key give an empty string
        // rather than null, e.g. a map holding only "album" gives "".
        return (inData != null) && inData.containsKey("artist") ? inData.get("artist").toString()
            : "";
    }
}
