package se.obmevo.macro;

import java.util.List;

/**
 * A macro or escape found in a text: where it starts (the opening '%') and ends (one past the
 * closing character).
 */
public class MacroItem {

	private final IMacro mmacro;
	private final int miStart;
	private final int miEnd;
	private final List<String> mlstParameter;

	public MacroItem(final IMacro macro, final int iStart, final int iEnd, final List<String> lstParameter) {
		mmacro = macro;
		miStart = iStart;
		miEnd = iEnd;
		mlstParameter = lstParameter;
	}

	/**
	 * @return the index one past the closing character
	 */
	public int getEndLocation() {
		return miEnd;
	}

	public IMacro getMacro() {
		return mmacro;
	}

	/**
	 * @return the raw parameters (as {@link MacroUtil#getMacroParameters} splits them), empty for
	 *         a macro without brackets
	 */
	public List<String> getParameters() {
		return mlstParameter;
	}

	/**
	 * @return the index of the opening '%'
	 */
	public int getStartLocation() {
		return miStart;
	}

	@Override
	public String toString() {
		return (mmacro == null ? "?" : mmacro.getMacroName()) + "[" + miStart + "," + miEnd + ")";
	}
}
