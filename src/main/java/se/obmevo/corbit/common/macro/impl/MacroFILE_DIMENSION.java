/*
 * Renders the two values LUtil.getFileDimension returns for the macro's local file as "first x
 * second", each formatted by LUtil.formatDecimals. After the parameters are rendered, an optional
 * leading integer sets the decimal count, and the remaining parameters are joined with commas into
 * a box list. That list goes to getFileDimension with the ImageMagick tool registered as
 * "imagemagick" and the handler. A null result renders nothing.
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

public class MacroFILE_DIMENSION extends ACorbitMacro
{

	private final static long serialVersionUID = 1L;

	@Override
	public String getMacroName()
	{
		return "FILE_DIMENSION";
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
			// A non-integer first parameter throws here and the exception is swallowed, so
			// fDecimalsSet stays false and that parameter becomes the first box name; the parseInt
			// round trip also turns "02" into "2".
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
		// Example: ("2", "mediaBox", "cropBox") gives 2 decimals and box "mediaBox,cropBox";
		// ("trimBox") gives 0 decimals and box "trimBox".
		for (int iD = fDecimalsSet ? 1 : 0; iD < iDM; iD++)
		{
			strBox = new StringBuilder()
					.append(strBox)
					.append(strBox.length() > 0 ? "," : "")
					.append(this.getRenderedParameter(iD).toString())
					.toString();
		}
		// With no box parameters, this fixed ordered list of box names is used.
		if (strBox.length() < 1)
			strBox = "trimBox,mediaBox,cropBox,bleedBox,artBox";
		try
		{
			rgdTmp = LUtil.getFileDimension(fileTmp, (ImageMagick) LUtil
					.getExternalToolManager().getExternalTool("imagemagick"),
					strBox, this.getHandler());
		} catch (IOException e)
		{
			// Offset -1 marks no position in the text; the IOException is kept as the cause.
			ParseException eT = new ParseException(new StringBuilder().append(
					"Unknown error in macro ").append(this.getMacroName())
					.toString(), -1);
			eT.initCause(e);
			throw eT;
		}
		if (rgdTmp != null)
		{
			mr.addPart(AMacroResult.createStringToken(new StringBuilder()
					.append(
							LUtil.formatDecimals(rgdTmp[0], Integer
									.parseInt(strDecimals))).append(" x ")
					.append(
							LUtil.formatDecimals(rgdTmp[1], Integer
									.parseInt(strDecimals))).toString()));
		}
		fileTmp = null;
		strDecimals = null;
		strBox = null;
		rgdTmp = null;
	}
}
