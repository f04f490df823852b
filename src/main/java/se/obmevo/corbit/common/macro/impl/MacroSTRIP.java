package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;
import se.obmevo.core.LUtil;

/**
 * Removes a number of characters from start and end of string. By default this
 * is white spaces, but you can specify a different character yourself.
 *
 */
public class MacroSTRIP extends ACorbitMacro {
private static final long serialVersionUID = 1L;

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "STRIP";
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) throws ParseException {
		this.renderParameters();
		String strTmp = this.getRenderedParameter(0).toString();
		// The first parameter is the text to strip. A second parameter is passed to the helper as
		// what to strip; with only one, the one-argument helper decides.
		if (this.getRenderedParameterSize() > 1) {
			strTmp = LUtil.stringStrip(
				strTmp, (this.getRenderedParameter(1).toString())
					);
		} else {
			strTmp = LUtil.stringStrip(strTmp);
		}
		mr.addPart(new MacroResultString(strTmp));
		strTmp = null;
	}

} /* End of class */
