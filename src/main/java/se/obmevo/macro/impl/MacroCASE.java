/*
 * Declares CASE with the bracket form only, so a bare %CASE% is not allowed.
 */
package se.obmevo.macro.impl;

/**
 * The macro <code>%CASE[condition,then,else]%</code>, which chooses the then or else text.
 */
public class MacroCASE extends ANamedMacro {

	/**
	 * @param objOwner the owner of the macro list, may be null
	 */
	public MacroCASE(final Object objOwner) {
		super("CASE", false);
	}
}
