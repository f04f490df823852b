/*
 * Writes one column of the current SEPARATE_BY_ROW row. With two parameters it reads the value
 * stored for the given iteration id and column number. Otherwise the first parameter is the column
 * number and the unscoped key of the innermost row iteration is read. An absent key gives an empty
 * string.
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
 * @macro SEPROWVALUE_BY_COL shows the value of the current row for the col number
 * parameter(1), iteration id (if id used)
 * parameter(2), col number
 * declaration: <|SEPROWVALUE_BY_COL|col number|> or <|SEPROWVALUE_BY_COL||iteration id||col number|>
 * return the row value by column<br/>
 * 
 */
public class MacroSEPROWVALUE_BY_COL extends ACorbitMacro {
    private static final long serialVersionUID = 1L;

    @Override
    public String getMacroName() {
        return "SEPROWVALUE_BY_COL";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
        this.renderParameters();
        // The same store that SEPARATE_BY_ROW writes to; without a handler or meta this is a new
        // empty map, and the result is "".
        Map<String, Object> map = (this.getHandler() != null ? this.getHandler().getWeakBucket()
            : (this.getMeta() != null ? this.getMeta() : new HashMap<String, Object>()));
        // Example: with id "r" and row columns ["x", "y"], parameters "r" and "2" read
        // system.separator.rowvaluebycolumn.r.2, which is "y"; a column number past the row's last
        // column finds no key and gives "".
        if (this.getRenderedParameterSize() > 1) {
            mr.addPart(new MacroResultString(map.containsKey("system.separator.rowvaluebycolumn."
                    + this.getRenderedParameter(0).toString() + "." + this.getRenderedParameter(1).toString()) ? String.valueOf(map.get(
                "system.separator.rowvaluebycolumn." + this.getRenderedParameter(0).toString() + "."
                        + this.getRenderedParameter(1).toString())) : ""));
        }
        else {
            mr.addPart(new MacroResultString(map.containsKey("system.separator.rowvaluebycolumn."
                    + this.getRenderedParameter(0).toString()) ? String.valueOf(map.get("system.separator.rowvaluebycolumn."
                    + this.getRenderedParameter(0).toString())) : ""));
        }
        map = null;
    }
}
