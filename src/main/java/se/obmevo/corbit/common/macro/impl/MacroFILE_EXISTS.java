/*
 * Renders all parameters, builds a FileItem from the text of parameter 0 and adds one token from
 * its fileExists result; any further parameters are ignored.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.FileItem;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;

/**
 * The Macro <b>FILE_EXISTS</b> check for existence of a file.
 * Parameters:<br><br>
 * $FILE_EXISTS('1.File Name')<br><br>
 * Renders "true" or "false".
 *
 */
public class MacroFILE_EXISTS extends ACorbitMacro
{

  private static final long serialVersionUID = 1L;

  @Override
  public String getMacroName()
  {
    return "FILE_EXISTS";
  }

  @Override
  protected void renderMacroImpl(MacroResultContainer mr) throws ParseException
  {
    this.renderParameters();
    FileItem fileTmp = new FileItem(this.getRenderedParameter(0).toString());
    mr.addPart(AMacroResult.createStringToken(fileTmp.fileExists() ? "true" : "false"));
  }

}
