/*
 * Describes an escape: a nameless macro that stands for one character and never takes brackets.
 */
package se.obmevo.macro.impl;

import se.obmevo.macro.IMacro;

/**
 * An escape of the macro language: <code>%</code> followed by the replaced character, e.g.
 * <code>%%</code> for '%' and <code>%,</code> for ','. It has no name.
 */
public class MacroReplacement implements IMacro {

	private final String mstrReplacement;

	/**
	 * @param strReplacement the character that follows the '%' and that the escape stands for
	 * @param objOwner the owner of the macro list, may be null
	 */
	public MacroReplacement(final String strReplacement, final Object objOwner) {
		mstrReplacement = strReplacement;
	}

	@Override
	public String getMacroName() {
		// A null name marks this entry as an escape rather than a named macro.
		return null;
	}

	/**
	 * @return the character the escape stands for
	 */
	public String getReplacement() {
		return mstrReplacement;
	}

	@Override
	public boolean hasNoParameterVariant() {
		// Only the bare form applies: "%," is complete after its second character, with no
		// brackets to follow.
		return true;
	}

	@Override
	public boolean hasParameterVariant() {
		return false;
	}
}
