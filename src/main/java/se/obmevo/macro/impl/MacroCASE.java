package se.obmevo.macro.impl;

import se.obmevo.macro.IMacro;

/**
 * The macro <code>%CASE[condition,then,else]%</code>, which chooses the then or else text. Here it only describes its form, for finding its spans
 * with {@link se.obmevo.macro.MacroUtil#parseAndGetFirstLevelMacro}.
 */
public class MacroCASE implements IMacro {

	private final Object mobjOwner;

	/**
	 * @param objOwner the owner of the macro list, may be null
	 */
	public MacroCASE(final Object objOwner) {
		mobjOwner = objOwner;
	}

	@Override
	public String getMacroName() {
		return "CASE";
	}

	public Object getOwner() {
		return mobjOwner;
	}

	@Override
	public boolean hasNoParameterVariant() {
		return false;
	}

	@Override
	public boolean hasParameterVariant() {
		return true;
	}
}
