/*
 * Renders the full path of the macro's source: the FTP source's file path takes precedence, then
 * the local source file's path from getCanonicalPath, and "" when neither is set; no parameters
 * are taken.
 */
package se.obmevo.corbit.common.macro.impl;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroFILE_PATH extends ACorbitMacro
{

	private final static long serialVersionUID = 1L;

	@Override
	public String getMacroName()
	{
		return "FILE_PATH";
	}

	@Override
	public boolean hasParameterVariant()
	{
		return false;
	}

	@Override
	protected void renderMacroImpl(MacroResultContainer mr)
	{
		mr.addPart(AMacroResult.createStringToken(this.getSourceFTP() == null ? this.getSourceFile() == null ? "" : this.getCanonicalPath(this.getSourceFile()) : this.getSourceFTP().getFilePath()));
	}
}
