/*
 * Renders the value of getFreeIndex inherited from AFilePathMacro, takes no parameters, and
 * reports itself as not cached through isCached.
 */
package se.obmevo.corbit.common.macro.impl;

import se.obmevo.corbit.common.macro.AFilePathMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;

/**
 * The Macro <b>FREE_INDEX</b> renders the free index when it is greater than zero.
 */
public class MacroFREE_INDEX extends AFilePathMacro
{

	private final static long serialVersionUID = 1L;

	@Override
	public String getMacroName()
	{
		return "FREE_INDEX";
	}

	@Override
	public boolean hasParameterVariant()
	{
		return false;
	}
	
	@Override
	protected boolean isCached()
	{
		return false;
	}

	@Override
	protected void renderMacroImpl(MacroResultContainer mr)
	{
		// Zero or a negative index adds no part, so the macro renders as empty.
		if (this.getFreeIndex() > 0)
			mr.addPart(AMacroResult.createStringToken(new StringBuilder().append(this.getFreeIndex()).toString()));
	}
}
