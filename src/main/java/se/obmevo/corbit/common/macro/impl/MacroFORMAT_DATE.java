/*
 * Reformats date text. Parameter 0 is parsed with the SimpleDateFormat pattern in parameter 1. The
 * same formatter is then switched to the pattern in parameter 2 by applyPattern and formats the
 * parsed Date. Each parameter is trimmed first.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroFORMAT_DATE extends ACorbitMacro
{

	private final static long serialVersionUID = 1L;

	@Override
	public String getMacroName()
	{
		return "FORMAT_DATE";
	}

	@Override
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException
	{
		this.renderParameters();
		SimpleDateFormat formatDate = new SimpleDateFormat(this.getRenderedParameter(1).toString().trim());
		// Text that cannot be parsed with the input pattern throws ParseException straight out of
		// this method.
		Date dateTmp = formatDate.parse(this.getRenderedParameter(0).toString().trim());
		formatDate.applyPattern(this.getRenderedParameter(2).toString().trim());
		mr.addPart(AMacroResult.createStringToken(formatDate.format(dateTmp)));
		formatDate = null;
		dateTmp = null;
	}
}
