/*
 * Writes a header text published by SEPARATE_BY_ROW when its first row is a header. With two
 * parameters it reads the header of the given column for the given iteration id; with one it reads
 * the unscoped header of that column number. With none it reads the unscoped header for the column
 * number found in system.separator.colnum. A missing key gives an empty string.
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
 * @macro SEPHEADER shows the header for the col number, the current column when no parameter is given
 * parameter(1), iteration id (if id used)
 * parameter(2), col number
 * declaration: <|SEPHEADER|> or <|SEPHEADER|col number|> or <|SEPHEADER|iteration id||col number|>
 * return the header of the column<br/>
 * 
 */
public class MacroSEPHEADER extends ACorbitMacro {
    private static final long serialVersionUID = 1L;

    @Override
    public String getMacroName() {
        return "SEPHEADER";
    }

    @Override
    public boolean hasNoParameterVariant() {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
        this.renderParameters();
        // The same store the separating macros write to; without a handler or meta this is a new
        // empty map, and the result is "".
        Map<String, Object> map = (this.getHandler() != null ? this.getHandler().getWeakBucket()
            : (this.getMeta() != null ? this.getMeta() : new HashMap<String, Object>()));
        // With two parameters, the first is the id and the second the column number; for example,
        // "r" and "2" read system.separator.header.r.2.
        if (this.getRenderedParameterSize() > 1) {
            mr.addPart(new MacroResultString(map.containsKey("system.separator.header."
                    + this.getRenderedParameter(0).toString() + "." + this.getRenderedParameter(1).toString()) ? String.valueOf(map.get(
                "system.separator.header." + this.getRenderedParameter(0).toString() + "."
                        + this.getRenderedParameter(1).toString())) : ""));
        }
        else if (this.getRenderedParameterSize() > 0) {
            mr.addPart(new MacroResultString(map.containsKey("system.separator.header."
                    + this.getRenderedParameter(0).toString()) ? String.valueOf(map.get("system.separator.header."
                    + this.getRenderedParameter(0).toString())) : ""));
        }
        else {
            // system.separator.colnum is set by SEPARATE, not by SEPARATE_BY_ROW, so this form
            // resolves only inside a SEPARATE. With colnum "2" it reads system.separator.header.2;
            // with no colnum it looks up a key ending in "null".
            mr.addPart(new MacroResultString(map
                    .containsKey("system.separator.header." + map.get("system.separator.colnum")) ? String.valueOf(map.get("system.separator.header."
                    + map.get("system.separator.colnum"))) : ""));
        }
        map = null;
    }
}
