/*
 * Emits the single character whose numeric code is given in parameter 0.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

public class MacroCHAR extends ACorbitMacro {
	private static final long serialVersionUID = 1L;

	public String getMacroName() {
		return("CHAR");
	}


	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException {
		StringBuffer builder = null;
		int charCode;

		builder = new StringBuffer();
		this.renderParameters();

		// The text is trimmed before parsing, and non-numeric text throws NumberFormatException.
		// The int is then narrowed to a char, so 65601 wraps to 65 ('A').
		charCode = Integer.parseInt(this.getRenderedParameter(0).toString().trim());

		builder.append((char)charCode);

		mr.addPart(new MacroResultString(builder.toString()));

		builder = null;
	}
}
