/*
 * Writes the text of the current piece or row. SEPARATE and SEPARATE_BY_ROW both publish it under
 * the same value keys, so the unscoped form returns the value of the innermost running iteration
 * of either kind. With an iteration id it reads that iteration's id-scoped value; an absent key
 * gives an empty string.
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
 * @macro SEPVALUE shows the value of the separation
 * parameter(1), iteration id (if id used)
 * declaration: <|SEPVALUE|> or <|SEPVALUE|iteration id|>
 * return the value of the separation<br/>
 * 
 */
public class MacroSEPVALUE extends ACorbitMacro {
    private static final long serialVersionUID = 1L;

    @Override
    public String getMacroName() {
        return "SEPVALUE";
    }

    @Override
    public boolean hasNoParameterVariant() {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
        this.renderParameters();
        // The same store the separating macros write to: the handler's weak bucket, else meta,
        // else a new empty map, which always yields "".
        Map<String, Object> map = (this.getHandler() != null ? this.getHandler().getWeakBucket()
            : (this.getMeta() != null ? this.getMeta() : new HashMap<String, Object>()));
        if (this.getRenderedParameterSize() > 0) {
            mr.addPart(new MacroResultString(map.containsKey("system.separator.value."
                    + this.getRenderedParameter(0).toString()) ? String.valueOf(map.get("system.separator.value."
                    + this.getRenderedParameter(0).toString())) : ""));
        }
        else {
            mr.addPart(new MacroResultString(map.containsKey("system.separator.value") ? String.valueOf(map
                    .get("system.separator.value")) : ""));
        }
        map = null;
    }
}
