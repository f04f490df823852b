/*
 * Renders all parameters but uses only parameter 0, passing its text through LUtil.htmlEscape and
 * adding the result as a single token; further parameters are rendered and ignored.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.core.LUtil;

/**
 * The Macro <b>HTML_ENCODE</b> renders the first parameter HTML-escaped.
 */
public class MacroHTML_ENCODE extends ACorbitMacro
{

	private final static long serialVersionUID = 1L;

	@Override
	public String getMacroName()
	{
		return "HTML_ENCODE";
	}

	@Override
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException
	{
		this.renderParameters();
		mr.addPart(AMacroResult.createStringToken(LUtil.htmlEscape(this.getRenderedParameter(0).toString())));
	}

}
