/*
 * Macro APP looks up its first rendered parameter as a key through LUtil.get and emits the text of
 * the value it finds.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;
import se.obmevo.core.LUtil;

public class MacroAPP extends ACorbitMacro {

	private static final long serialVersionUID = 1L;

	public MacroAPP() {
		super();
	}

	public String getMacroName() {
		return "APP";
	}

	protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
		Object objTmp = null;
		renderParameters();
		// With no parameters nothing is added. A key that resolves to null still adds an empty
		// string part.
		if (getRenderedParameterSize() > 0) {
			objTmp = LUtil.get(getRenderedParameter(0).toString());
			mr.addPart(new MacroResultString(objTmp == null ? "" : objTmp.toString()));
		}
		objTmp = null;
	}
}
