/*
 * Minimal macro skeleton with the name "XXX". It only renders its parameters and adds nothing to
 * the result container.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class Macro_TEMPLATE extends ACorbitMacro {

	
	private static final long serialVersionUID = 1L;

	
	@Override
	public String getMacroName() {
		return "XXX";
	}
	
	
	@Override
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException {
		renderParameters();		
	}

}
