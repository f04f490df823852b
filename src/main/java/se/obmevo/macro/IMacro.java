package se.obmevo.macro;

/**
 * A macro as the span finder {@link MacroUtil#parseAndGetFirstLevelMacro} knows it: a name,
 * written <code>%NAME%</code> and/or <code>%NAME[..]%</code>, or an escape (a
 * {@link se.obmevo.macro.impl.MacroReplacement}) without a name.
 */
public interface IMacro {

	/**
	 * @return the name, null for an escape
	 */
	public String getMacroName();

	/**
	 * @return true if <code>%NAME%</code> is allowed
	 */
	public boolean hasNoParameterVariant();

	/**
	 * @return true if <code>%NAME[..]%</code> is allowed
	 */
	public boolean hasParameterVariant();
}
