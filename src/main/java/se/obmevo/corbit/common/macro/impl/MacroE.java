/*
 * Adds the suffix of the calculated file name, from LUtil.fileSuffix with its flag set to true, as
 * a single result string; hasParameterVariant returns false, so the macro takes no parameters.
 */
package se.obmevo.corbit.common.macro.impl;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;
import se.obmevo.core.LUtil;

/**
 * %E{none}
 */
public class MacroE extends ACorbitMacro {
	
	private static final long serialVersionUID = 1;
	
	@Override
	public String getMacroName() {
		return "E";
	}
	
	@Override
	public boolean hasParameterVariant() {
		return false;
	}
	
	@Override
	protected void renderMacroImpl(MacroResultContainer mr) {
		mr.addPart( new MacroResultString(LUtil.fileSuffix(calculateFileName(), true)) );
	}
	
}
