/*
 * Macro BASE64_DECODE decodes the Base64 text of its first parameter with LUtil.decodeBase64 and
 * emits the decoded result as a single string part.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;
import se.obmevo.core.LUtil;

public class MacroBASE64_DECODE extends ACorbitMacro {

  private static final long serialVersionUID = 1L;

  public MacroBASE64_DECODE() {
    super();
  }

  public String getMacroName() {
    return "BASE64_DECODE";
  }

  protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
    renderParameters();
    try {
      // There is no size limit here, so a decoded result of any length stays a string part. An
      // IOException from decoding becomes a ParseException that carries the original as its cause.
      mr.addPart(new MacroResultString(LUtil.decodeBase64(getRenderedParameter(0).toString())));
    } catch (IOException e) {
      ParseException eT = new ParseException("Unknown error in macro " + getMacroName(), -1);
      eT.initCause(e);
      throw eT;
    }
  }
}
