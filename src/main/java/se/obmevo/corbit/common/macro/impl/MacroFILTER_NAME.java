/*
 * Defines the FILTER_NAME macro, which takes no parameters and renders nothing: renderMacroImpl
 * returns without adding any part to the container.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroFILTER_NAME extends ACorbitMacro
{

	private final static long serialVersionUID = 1L;

	@Override
	public String getMacroName()
	{
		return "FILTER_NAME";
	}

	@Override
	public boolean hasParameterVariant()
	{
		return false;
	}

	@Override
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException
	{
		return;
	}
}
