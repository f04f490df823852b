/*
 * Renders a page count from LUtil.getFilePageCount, either for the file named by parameter 0 or,
 * when no usable parameter is given, for the local file from calculateLocalFile. A file that does
 * not exist renders "0" and is not counted. An IOException is rethrown as a ParseException with
 * the original as its cause.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.text.ParseException;

import se.obmevo.FileItem;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.core.LUtil;

public class MacroFILE_PAGE_COUNT extends ACorbitMacro
{

	private final static long serialVersionUID = 1L;

	@Override
	public String getMacroName()
	{
		return "FILE_PAGE_COUNT";
	}

	@Override
	public boolean hasNoParameterVariant()
	{
		// Allows use with no parameters, which selects the local-file branch below.
		return true;
	}

	@Override
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException
	{
		this.renderParameters();
		String strTmp = "";
		try
		{
			// With a positive size this reduces to parameter 0 being non-null and not blank after
			// trim; an empty or whitespace first parameter falls through to the local file.
			if ((this.getRenderedParameterSize() != 0) && ((this.getRenderedParameterSize() <= 0) || ((this.getRenderedParameter(0) != null) && (this.getRenderedParameter(0).toString().trim().length() >= 1))))
			{
			    FileItem fileTmp = new FileItem(this.getRenderedParameter(0).toString());
			    strTmp = ((fileTmp != null) && fileTmp.fileExists() ? new StringBuilder().append(LUtil.getFilePageCount(fileTmp, null)).toString() : "0");
				fileTmp = null;
			} else
			{
				FTFile fileTmp = this.calculateLocalFile();
				strTmp = ((fileTmp != null) && fileTmp.fileExists() ? new StringBuilder().append(LUtil.getFilePageCount(fileTmp, null)).toString() : "0");
				fileTmp = null;
			}
			mr.addPart(AMacroResult.createStringToken(strTmp));
			return;

		} catch (IOException e)
		{

			ParseException eT = new ParseException(new StringBuilder().append("Unknown error in macro ").append(this.getMacroName()).toString(), -1);
			eT.initCause(e);
			throw eT;

		}
	}
}
