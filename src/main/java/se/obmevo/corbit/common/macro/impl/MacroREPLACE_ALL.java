package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

/**
 *
 * @macro REPLACE_ALL replaces all patterns in a string
 * parameter (1), text to search in (can be multiline content)
 * parameter (2), regular expression to search for (can be multiline content)
 * parameter (3), text to replace with (can be multiline content)
 * declaration: <|REPLACE_ALL||<|PARAM_1|>||<|PARAM_2|>||<|PARAM_3|>|>
 * return the text with every match of the regular expression replaced<br/>
 *
 */
public class MacroREPLACE_ALL extends ACorbitMacro {
    private static final long serialVersionUID = 1L;

    @Override
    public String getMacroName() {
        return "REPLACE_ALL";
    }

    @Override
    protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
        // All three parameters are rendered before use, so each one can itself hold macros.
        this.renderParameters();
        // String.replaceAll reads parameter 2 as a regular expression and parameter 3 as a
        // replacement in which '$' and '\' are special. An invalid pattern throws
        // PatternSyntaxException, not ParseException.
        String strTmp = getRenderedParameter(0).toString().replaceAll(
            getRenderedParameter(1).toString(), getRenderedParameter(2).toString());
        mr.addPart(new MacroResultString(strTmp));
    }

}
