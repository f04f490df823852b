/*
 * Renders the name of the handler's current source. It takes no parameters, so renderParameters is
 * never called. Nothing is added when there is no handler, no source, or the source has no name.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

/**
 * Renders the current source name.
 *
 */
public class MacroSOURCE_NAME extends ACorbitMacro {
private static final long serialVersionUID = 1L;

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "SOURCE_NAME";
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#hasParameterVariant()
	 */
	@Override
	public boolean hasParameterVariant() {
		// Returning false declares that this macro is used without parameters.
		return false;
	}
	
	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) throws ParseException {
		String strTmp = null;

		if (
			(this.getHandler() != null) &&
			(this.getHandler().getSource() != null)
		) {
			strTmp = this.getHandler().getSource().getName();
		}

		// A null name adds no part at all rather than an empty string.
		if (strTmp != null) {
			mr.addPart(new MacroResultString(strTmp));
		}

		strTmp = null;
	}

} /* End of class */
