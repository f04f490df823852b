package se.obmevo.macro.impl;

import se.obmevo.macro.IMacro;

/**
 * The macro <code>%D%</code> or <code>%D[pattern]%</code>, the current date and time. Here it only describes its form, for finding its spans
 * with {@link se.obmevo.macro.MacroUtil#parseAndGetFirstLevelMacro}.
 */
public class MacroD implements IMacro {

	private final Object mobjOwner;

	/**
	 * @param objOwner the owner of the macro list, may be null
	 */
	public MacroD(final Object objOwner) {
		mobjOwner = objOwner;
	}

	@Override
	public String getMacroName() {
		return "D";
	}

	public Object getOwner() {
		return mobjOwner;
	}

	@Override
	public boolean hasNoParameterVariant() {
		return true;
	}

	@Override
	public boolean hasParameterVariant() {
		return true;
	}
}
