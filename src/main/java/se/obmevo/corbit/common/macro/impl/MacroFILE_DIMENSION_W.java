/*
 * Renders only the first value LUtil.getFileDimension returns for the macro's local file, which is
 * the one FILE_DIMENSION prints before " x ". It is formatted by LUtil.formatDecimals. An optional
 * leading integer parameter sets the decimals, the remaining parameters are joined into a
 * comma-separated box list, and an IOException surfaces as a ParseException.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.text.ParseException;

import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.core.LUtil;
import se.obmevo.external.ImageMagick;

public class MacroFILE_DIMENSION_W extends ACorbitMacro
{

	private final static long serialVersionUID = 1L;

	@Override
	public String getMacroName()
	{
		return "FILE_DIMENSION_W";
	}

	@Override
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException
	{
		FTFile fileTmp = this.calculateLocalFile();
		String strDecimals = "0";
		String strBox = null;
		float[] rgdTmp = null;
		boolean fDecimalsSet = false;
		this.renderParameters();
		try
		{
			// A non-integer first parameter throws and is swallowed, leaving fDecimalsSet false,
			// so that parameter is treated as the first box name instead.
			if (this.getRenderedParameterSize() > 0)
			{
				strDecimals = new StringBuilder().append(
						Integer.parseInt(this.getRenderedParameter(0)
								.toString())).toString();
				fDecimalsSet = true;
			}
		} catch (Exception e)
		{
		}

		strBox = "";
		int iDM = this.getRenderedParameterSize();
		// Example: ("1", "trimBox") gives 1 decimal and box "trimBox"; no parameters gives 0
		// decimals and the default box list below.
		for (int iD = fDecimalsSet ? 1 : 0; iD < iDM; iD++)
		{
			strBox = new StringBuilder()
					.append(strBox)
					.append(strBox.length() > 0 ? "," : "")
					.append(this.getRenderedParameter(iD).toString())
					.toString();
		}
		if (strBox.length() < 1)
			strBox = "trimBox,mediaBox,cropBox,bleedBox,artBox";
		try
		{
			rgdTmp = LUtil.getFileDimension(fileTmp, (ImageMagick) LUtil
					.getExternalToolManager().getExternalTool("imagemagick"),
					strBox, this.getHandler());
		} catch (IOException e)
		{
			ParseException eT = new ParseException(new StringBuilder().append(
					"Unknown error in macro ").append(this.getMacroName())
					.toString(), -1);
			eT.initCause(e);
			throw eT;
		}
		if (rgdTmp != null)
		{
			// Index 0 is read; a null array from getFileDimension adds no part.
			mr.addPart(AMacroResult.createStringToken(LUtil.formatDecimals(
					rgdTmp[0], Integer.parseInt(strDecimals))));
		}
		fileTmp = null;
		strDecimals = null;
		strBox = null;
		rgdTmp = null;
	}
}
