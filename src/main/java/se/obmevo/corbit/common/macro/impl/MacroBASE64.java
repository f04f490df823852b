/*
 * Macro BASE64 encodes the text of its first parameter to Base64 through LUtil.string2Base64. It
 * uses the character set named by the optional second parameter, or UTF-8 if none is given. Short
 * results are emitted as a string part and long ones as a file token.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultFile;
import se.obmevo.corbit.common.macro.MacroResultString;
import se.obmevo.core.LUtil;

public class MacroBASE64 extends ACorbitMacro {

  private static final long serialVersionUID = 1L;

  public MacroBASE64() {
    super();
  }

  public String getMacroName() {
    return "BASE64";
  }

  protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
    renderParameters();
    String strTmp = null;
    try {
      // The charset name in parameter 1 is passed on unchanged. An unknown name raises
      // UnsupportedEncodingException, which the outer catch turns into a ParseException.
      strTmp = new String(LUtil.string2Base64(getRenderedParameter(0).toString(), getRenderedParameterSize() > 1 ? getRenderedParameter(1).toString() : "UTF-8"));
      // Results larger than 50 KB are passed on as a file token
      if (strTmp.length() > 1024 * 50) {
        // The limit is 1024 * 50 = 51200 characters, so a result of exactly 51200 stays a string
        // part and one of 51201 becomes a file token. A failure while creating the token is
        // rethrown as a ParseException.
        try {
          mr.addPart(MacroResultFile.createFileToken(strTmp));
        } catch (IOException e) {
          ParseException eT = new ParseException("Unknown error in macro " + getMacroName(), -1);
          eT.initCause(e);
          throw eT;
        }
      } else {
        mr.addPart(new MacroResultString(strTmp));
      }
    } catch (UnsupportedEncodingException e) {
      ParseException eT = new ParseException("Unknown error in macro " + getMacroName(), -1);
      eT.initCause(e);
      throw eT;
    }
  }
}
