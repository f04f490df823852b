/*
 * Renders element 0 of the array from LUtil.calculateFolderSizes for the directory named by
 * parameter 0. A path that does not exist or is not a directory renders "0" without running the
 * calculation. An IOException is printed and rethrown as a ParseException at offset 0 that carries
 * its message but not the original as cause.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.text.ParseException;

import se.obmevo.FileItem;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.core.LUtil;

/**
 * The Macro <b>FOLDER_FILE_COUNT</b> calculates the count of files in a
 * specific directory.<br>
 * Input parameters:<br>
 * <ul>
 * <li>1.Folder to check - String</li>
 * </ul>
 */
public class MacroFOLDER_FILE_COUNT extends ACorbitMacro
{

	private final static long serialVersionUID = 1L;

	@Override
	public String getMacroName()
	{
		return "FOLDER_FILE_COUNT";
	}

	@Override
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException
	{

		this.renderParameters();
		String strPath = this.getRenderedParameter(0).toString();
		String strTmp = "";
		FileItem fileTmp = new FileItem(strPath);
		if (fileTmp.fileExists() && fileTmp.isDirectory())
		{
			try
			{
				// FOLDER_SIZE reads element 4 of the same array, so both macros depend on its
				// layout.
				strTmp = new StringBuilder().append(LUtil.calculateFolderSizes(fileTmp)[0]).toString();
			} catch (IOException e)
			{
				e.printStackTrace();
				throw new ParseException(new StringBuilder().append("Could not calculate folder size: ").append(e.getMessage()).toString(), 0);
			}
		} else
		{
			strTmp = "0";
		}
		mr.addPart(AMacroResult.createStringToken(strTmp));
		strPath = null;
		strTmp = null;
		fileTmp = null;

	}

}
