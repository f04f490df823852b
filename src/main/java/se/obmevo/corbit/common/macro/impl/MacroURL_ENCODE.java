/*
 * URL-encodes the first parameter as UTF-8 and then replaces every + with %20, so spaces come out
 * in percent form. A literal + in the input is already encoded as %2B, so the replacement does not
 * touch it. For example "a b+c" becomes "a%20b%2Bc".
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;

import se.obmevo.corbit.common.macro.AFilePathMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

public class MacroURL_ENCODE extends AFilePathMacro {
private static final long serialVersionUID = 1L;

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "URL_ENCODE";
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) throws ParseException {
		this.renderParameters();
		String strTmp = null;
		try {
			strTmp = URLEncoder.encode(
				this.getRenderedParameter(0).toString(),
				"UTF-8"
			).toString();
			// URLEncoder writes a space as +, and this step turns it into %20.
			strTmp = strTmp.replaceAll("[+]", "%20");
			mr.addPart(new MacroResultString(strTmp));

		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8. If the exception does occur, it is wrapped
			// in a ParseException with the cause kept.
			ParseException eT = new ParseException(
				"Unknown error in macro " + this.getMacroName(),
				-1
			);
			eT.initCause(e);
			throw eT;
		}

		strTmp = null;
	}

} /* End of class */
