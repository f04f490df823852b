/*
 * Renders a new random UUID from UUID.randomUUID on every render, as 36 characters in hyphenated
 * form, so each render gives a different value.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.util.UUID;

import se.obmevo.corbit.common.macro.AFilePathMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

/**
 * Renders a new UUID, universally unique identifier.
 *
 */
public class MacroUUID extends AFilePathMacro {
private static final long serialVersionUID = 1L;

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "UUID";
	}
	
	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#hasParameterVariant()
	 */
	@Override
	public boolean hasParameterVariant() {
		// Returning false marks the macro as parameterless, and renderMacroImpl never renders
		// parameters.
		return false;
	}
	
	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) throws ParseException {
		mr.addPart(
			new MacroResultString(
				UUID.randomUUID().toString()
			)
		);
	}
	
} /* End of class */
