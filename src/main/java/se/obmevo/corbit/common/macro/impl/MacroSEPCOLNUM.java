/*
 * Writes the current piece number of a SEPARATE iteration. With an iteration id it reads the
 * id-scoped colnum key; without one it reads the unscoped key, which holds the number of the
 * innermost running iteration. It yields an empty string when the key is absent, for example
 * outside any SEPARATE.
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
 * @macro SEPCOLNUM shows the column number
 * parameter(1), iteration id (if id used)
 * declaration: <|SEPCOLNUM|> or <|SEPCOLNUM|iteration id|>
 * return the col number<br/>
 * 
 */
public class MacroSEPCOLNUM extends ACorbitMacro {
    private static final long serialVersionUID = 1L;

    @Override
    public String getMacroName() {
        return "SEPCOLNUM";
    }

    @Override
    public boolean hasNoParameterVariant() {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
        this.renderParameters();
        // The same store that SEPARATE writes to: the handler's weak bucket, else meta, else a new
        // empty map, which always yields "".
        Map<String, Object> map = (this.getHandler() != null ? this.getHandler().getWeakBucket()
            : (this.getMeta() != null ? this.getMeta() : new HashMap<String, Object>()));
        if (this.getRenderedParameterSize() > 0) {
            mr.addPart(new MacroResultString(map.containsKey("system.separator.colnum."
                    + this.getRenderedParameter(0).toString()) ? String.valueOf(map.get("system.separator.colnum."
                    + this.getRenderedParameter(0).toString())) : ""));
        }
        else {
            mr.addPart(new MacroResultString(map.containsKey("system.separator.colnum") ? String.valueOf(map
                    .get("system.separator.colnum")) : ""));
        }
        map = null;
    }

}
