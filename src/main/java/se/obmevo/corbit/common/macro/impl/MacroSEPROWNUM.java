/*
 * Writes the current row number of a SEPARATE_BY_ROW iteration, counted from 1 after any header
 * row. With an iteration id it reads the id-scoped value; without one it reads the unscoped value,
 * which belongs to the innermost running row iteration. An absent key gives an empty string.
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
 * @macro SEPROWNUM shows the row number
 * parameter(1), iteration id (if id used)
 * declaration: <|SEPROWNUM|> or <|SEPROWNUM|iteration id|>
 * return the row number<br/>
 * 
 */
public class MacroSEPROWNUM extends ACorbitMacro {
    private static final long serialVersionUID = 1L;

    @Override
    public String getMacroName() {
        return "SEPROWNUM";
    }

    @Override
    public boolean hasNoParameterVariant() {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
        this.renderParameters();
        // The same store that SEPARATE_BY_ROW writes to: the handler's weak bucket, else meta,
        // else a new empty map, which always yields "".
        Map<String, Object> map = (this.getHandler() != null ? this.getHandler().getWeakBucket()
            : (this.getMeta() != null ? this.getMeta() : new HashMap<String, Object>()));
        if (this.getRenderedParameterSize() > 0) {
            mr.addPart(new MacroResultString(map.containsKey("system.separator.rownum."
                    + this.getRenderedParameter(0).toString()) ? String.valueOf(map.get("system.separator.rownum."
                    + this.getRenderedParameter(0).toString())) : ""));
        }
        else {
            mr.addPart(new MacroResultString(map.containsKey("system.separator.rownum") ? String.valueOf(map
                    .get("system.separator.rownum")) : ""));
        }
        map = null;
    }
}
