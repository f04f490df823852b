/*
 * Declares MATH with the bracket form only, so a bare %MATH% is not allowed.
 */
package se.obmevo.macro.impl;

/**
 * The macro <code>%MATH[operator,left,right(,decimals)]%</code>, arithmetic.
 */
public class MacroMATH extends ANamedMacro {

	/**
	 * @param objOwner the owner of the macro list, may be null
	 */
	public MacroMATH(final Object objOwner) {
		super("MATH", false);
	}
}
