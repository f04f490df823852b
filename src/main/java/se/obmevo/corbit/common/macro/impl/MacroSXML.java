/*
 * Renders the first parameter passed through LUtil.xmlEscape with its flag set to false. The
 * output is one string part, and the class reports that it has a parameter variant.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.AFilePathMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;
import se.obmevo.core.LUtil;

public class MacroSXML extends AFilePathMacro {
private static final long serialVersionUID = 1L;

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "SXML";
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#hasParameterVariant()
	 */
	@Override
	public boolean hasParameterVariant() {
		// Returning true declares that this macro accepts parameters.
		return true;
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) throws ParseException {
		this.renderParameters();
		mr.addPart(
			new MacroResultString(
				LUtil.xmlEscape(
					this.getRenderedParameter(0).toString(),
					false
				)
			)
		);
	}

} /* End of class */
