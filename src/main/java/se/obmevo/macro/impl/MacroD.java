/*
 * Declares D, which is allowed both bare and with brackets.
 */
package se.obmevo.macro.impl;

/**
 * The macro <code>%D%</code> or <code>%D[pattern]%</code>, the current date and time.
 */
public class MacroD extends ANamedMacro {

	/**
	 * @param objOwner the owner of the macro list, may be null
	 */
	public MacroD(final Object objOwner) {
		super("D", true);
	}
}
