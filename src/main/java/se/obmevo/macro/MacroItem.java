/*
 * Records where one macro or escape sits in a text, as built by
 * MacroUtil.parseAndGetFirstLevelMacro.
 */
package se.obmevo.macro;

/**
 * A macro or escape found in a text: where it starts (the opening '%') and ends (one past the
 * closing character).
 */
public class MacroItem {

	/**
	 * Because the end is one past the closing character, substring(start, end) is the macro text:
	 * "%D%" at the start gives 0 and 3.
	 */
	private final int miStart;
	private final int miEnd;

	public MacroItem(final int iStart, final int iEnd) {
		miStart = iStart;
		miEnd = iEnd;
	}

	/**
	 * @return the index one past the closing character
	 */
	public int getEndLocation() {
		return miEnd;
	}

	/**
	 * @return the index of the opening '%'
	 */
	public int getStartLocation() {
		return miStart;
	}
}
