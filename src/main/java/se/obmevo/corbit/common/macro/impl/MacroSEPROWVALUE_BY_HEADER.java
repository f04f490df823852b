/*
 * Writes the value of the current SEPARATE_BY_ROW row in the column whose header text is given.
 * With two parameters it reads the value for the given iteration id and header; otherwise the
 * first parameter is the header and the unscoped key is read. These keys exist only while an
 * iteration treats its first row as a header, and an absent key gives an empty string.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

/**
 * 
 * @macro SEPROWVALUE_BY_HEADER shows the value of the current row for the header
 * parameter(1), iteration id (if id used)
 * parameter(2), header
 * declaration: <|SEPROWVALUE_BY_HEADER|header|> or <|SEPROWVALUE_BY_HEADER||iteration id||header|>
 * return the row value by header<br/>
 * 
 */
public class MacroSEPROWVALUE_BY_HEADER extends ACorbitMacro {
    private static final long serialVersionUID = 1L;

    @Override
    public String getMacroName() {
        return "SEPROWVALUE_BY_HEADER";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
        this.renderParameters();
        // The same store that SEPARATE_BY_ROW writes to; without a handler or meta this is a new
        // empty map, and the result is "".
        Map<String, Object> map = (this.getHandler() != null ? this.getHandler().getWeakBucket()
            : (this.getMeta() != null ? this.getMeta() : new HashMap<String, Object>()));
        // Example: if the header row "id;name" and the current row "7;x" under id "r" are split on
        // ";", the map holds system.separator.rowvaluebyheader.r.name = "x", so parameters "r" and
        // "name" write "x".
        if (this.getRenderedParameterSize() > 1) {
            mr.addPart(new MacroResultString(map.containsKey("system.separator.rowvaluebyheader."
                    + this.getRenderedParameter(0).toString() + "." + this.getRenderedParameter(1).toString()) ? String.valueOf(map
                    .get("system.separator.rowvaluebyheader." + this.getRenderedParameter(0).toString() + "."
                            + this.getRenderedParameter(1).toString())) : ""));
        }
        else {
            mr.addPart(new MacroResultString(map.containsKey("system.separator.rowvaluebyheader."
                    + this.getRenderedParameter(0).toString()) ? String.valueOf(map.get("system.separator.rowvaluebyheader."
                    + this.getRenderedParameter(0).toString())) : ""));
        }
        map = null;
    }
}
