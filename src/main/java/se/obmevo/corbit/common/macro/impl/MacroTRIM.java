/*
 * Renders the first parameter with String.trim applied, which removes leading and trailing
 * characters up to U+0020. For example "  a b " becomes "a b", and inner spaces are kept.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.AFilePathMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

/**
 * Removes white space from start and end of string.
 *
 */
public class MacroTRIM extends AFilePathMacro {
private static final long serialVersionUID = 1L;

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "TRIM";
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) throws ParseException {
		this.renderParameters();
		// Only the rendered first parameter is used; any further parameters are ignored.
		mr.addPart(
			new MacroResultString(
				this.getRenderedParameter(0).toString().trim()
			)
		);
	}

} /* End of class */
