/*
 * Declares DATE_COMPARE with the bracket form only; %DATE_COMPARE% alone is not allowed.
 */
package se.obmevo.macro.impl;

/**
 * The macro <code>%DATE_COMPARE[date1,pattern1,date2,pattern2]%</code>, the seconds between two dates.
 */
public class MacroDATE_COMPARE extends ANamedMacro {

	/**
	 * @param objOwner the owner of the macro list, may be null
	 */
	public MacroDATE_COMPARE(final Object objOwner) {
		super("DATE_COMPARE", false);
	}
}
