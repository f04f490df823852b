/*
 * Always adds exactly one part. The part is "true" when the handler's current source reports a
 * file for the rendered first parameter, and "false" otherwise, including when there is no handler
 * or no source.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

public class MacroSOURCE_FILE_EXISTS extends ACorbitMacro {
private static final long serialVersionUID = 1L;

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "SOURCE_FILE_EXISTS";
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) throws ParseException {
		this.renderParameters();
		String strTmp = "false";
		
		// With no handler or no source, the initial "false" is rendered unchanged.
		if (
			(this.getHandler() != null) &&
			(this.getHandler().getSource() != null)
		) {
			strTmp = this.getHandler().getSource().hasFile(this.getRenderedParameter(0).toString()) ?
				"true" :
				"false";
		}
		
		mr.addPart(new MacroResultString(strTmp));
		strTmp = null;
	}

} /* End of class */
