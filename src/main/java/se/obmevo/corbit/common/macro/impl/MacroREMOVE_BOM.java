package se.obmevo.corbit.common.macro.impl;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

/**
 * 
 * @macro REMOVE_BOM removes UTF-8 BOM marker from start of string
 * parameter(1), UTF-8 BOM escaped string
 * declaration: <|REMOVE_BOM||<|PARAM_1|>|>
 * return a <b>cleaned string</b><br/>
 * 
 */
public class MacroREMOVE_BOM extends ACorbitMacro {
    private static final long serialVersionUID = 1L;
    
    @Override
    public String getMacroName () {
        return "REMOVE_BOM";
    }
    
    @Override
    protected void renderMacroImpl (final MacroResultContainer mr) throws ParseException {
        this.renderParameters ();
        String strTmp = getRenderedParameter (0).toString ();
        // Only a leading U+FEFF is stripped. An empty string, or one without the mark at index 0,
        // passes through unchanged.
        if (strTmp.length () > 0 && strTmp.charAt (0) == '\uFEFF') {
            // the BOM takes up the first three bytes in UTF-8
            byte[] rgbTmp = getRenderedParameter (0).toString ().getBytes (StandardCharsets.UTF_8);
            strTmp = new String (rgbTmp, 3, rgbTmp.length - 3, StandardCharsets.UTF_8);
            rgbTmp = null;
        }
        mr.addPart (new MacroResultString (strTmp));
    }
    
}
