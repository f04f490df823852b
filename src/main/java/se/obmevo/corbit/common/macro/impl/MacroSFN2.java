package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;
import se.obmevo.core.LUtil;

/**
 * Renders a string passed on as the first parameter in the macro and makes
 * it safe so that it can be used in file names.
 *
 */
public class MacroSFN2 extends ACorbitMacro {
private static final long serialVersionUID = 1L;

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "SFN2";
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) throws ParseException {
		this.renderParameters();
		// The optional second parameter defaults to empty. It goes to the helper and also replaces
		// a leading dot below.
		String strTmp1 =
			this.getRenderedParameterSize() > 1 ?
				this.getRenderedParameter(1).toString() :
				"";
		String strTmp = LUtil.string2safeFileName(
			this.getRenderedParameter(0).toString(),
			false,
			strTmp1,
			false
		);

		// With "_" as the second parameter, ".x" becomes "_x". Without it, the leading dot is
		// simply dropped.
		if (strTmp.startsWith(".")) {
			strTmp = strTmp1 + strTmp.substring(1);
		}

		mr.addPart(new MacroResultString(strTmp));
		strTmp = null;
		strTmp1 = null;
	}

} /* End of class */
