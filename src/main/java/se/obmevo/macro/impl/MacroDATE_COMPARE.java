package se.obmevo.macro.impl;

import se.obmevo.macro.IMacro;

/**
 * The macro <code>%DATE_COMPARE[date1,pattern1,date2,pattern2]%</code>, the seconds between two dates. Here it only describes its form, for finding its spans
 * with {@link se.obmevo.macro.MacroUtil#parseAndGetFirstLevelMacro}.
 */
public class MacroDATE_COMPARE implements IMacro {

	private final Object mobjOwner;

	/**
	 * @param objOwner the owner of the macro list, may be null
	 */
	public MacroDATE_COMPARE(final Object objOwner) {
		mobjOwner = objOwner;
	}

	@Override
	public String getMacroName() {
		return "DATE_COMPARE";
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
