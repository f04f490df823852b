package se.obmevo.macro.impl;

import se.obmevo.macro.IMacro;

/**
 * The macro <code>%MATH[operator,left,right(,decimals)]%</code>, arithmetic. Here it only describes its form, for finding its spans
 * with {@link se.obmevo.macro.MacroUtil#parseAndGetFirstLevelMacro}.
 */
public class MacroMATH implements IMacro {

	private final Object mobjOwner;

	/**
	 * @param objOwner the owner of the macro list, may be null
	 */
	public MacroMATH(final Object objOwner) {
		mobjOwner = objOwner;
	}

	@Override
	public String getMacroName() {
		return "MATH";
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
