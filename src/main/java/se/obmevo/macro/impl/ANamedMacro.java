/*
 * Holds the name and allowed forms of a named macro, with no evaluation of its own.
 */
package se.obmevo.macro.impl;

import se.obmevo.macro.IMacro;

/**
 * A macro known only by its name and form, for finding its spans with
 * {@link se.obmevo.macro.MacroUtil#parseAndGetFirstLevelMacro}.
 */
abstract class ANamedMacro implements IMacro {

	private final String mstrName;
	private final boolean mfNoParameterVariant;

	/**
	 * @param strName the name
	 * @param fNoParameterVariant true if <code>%NAME%</code> is allowed besides <code>%NAME[..]%</code>
	 */
	ANamedMacro(final String strName, final boolean fNoParameterVariant) {
		mstrName = strName;
		mfNoParameterVariant = fNoParameterVariant;
	}

	@Override
	public String getMacroName() {
		return mstrName;
	}

	@Override
	public boolean hasNoParameterVariant() {
		return mfNoParameterVariant;
	}

	/**
	 * Always true, so a subclass that passes false to the constructor, like MacroCASE, accepts
	 * only the bracket form.
	 */
	@Override
	public boolean hasParameterVariant() {
		return true;
	}
}
