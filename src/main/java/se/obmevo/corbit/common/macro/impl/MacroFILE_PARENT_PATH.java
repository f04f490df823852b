/*
 * Renders the directory part of the macro's source path: the FTP source's path when one is set,
 * else the local source file's parent path, or "" when neither source exists.
 */
package se.obmevo.corbit.common.macro.impl;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroFILE_PARENT_PATH extends ACorbitMacro
{

	private final static long serialVersionUID = 1L;

	@Override
	public String getMacroName()
	{
		return "FILE_PARENT_PATH";
	}

	@Override
	public boolean hasParameterVariant()
	{
		return false;
	}

	@Override
	protected void renderMacroImpl(MacroResultContainer mr)
	{
		if (this.getSourceFTP() != null)
		{
			String strTmp = this.getSourceFTP().getFilePath();
			// Cuts at the last "/": "/in/jobs/a.pdf" gives "/in/jobs", "/a.pdf" gives "", and a
			// path without a slash is returned whole.
			int iLastSlash = (strTmp == null ? -1 : strTmp.lastIndexOf("/"));
			mr.addPart(AMacroResult.createStringToken(iLastSlash == -1 ? strTmp : strTmp.substring(0, iLastSlash)));
		} else
		{
			mr.addPart(AMacroResult.createStringToken(this.getSourceFile() == null ? "" : this.getSourceFile().getParentFilePath()));
		}
	}
}
