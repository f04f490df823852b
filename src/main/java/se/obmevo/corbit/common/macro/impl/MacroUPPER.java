/*
 * Renders the first parameter in upper case using the default locale of String.toUpperCase, so
 * "abc" becomes "ABC".
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

/**
 * Renders the passed on string in uppercase.
 *
 */
public class MacroUPPER extends ACorbitMacro {
private static final long serialVersionUID = 1L;

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "UPPER";
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) throws ParseException {
		this.renderParameters();

		// With no parameters, no part is added instead of failing on a missing index.
		if (this.getRenderedParameterSize() > 0) {
			mr.addPart(
				new MacroResultString(
					this.getRenderedParameter(0).toString().toUpperCase()
				)
			);
		}
	}

} /* End of class */
