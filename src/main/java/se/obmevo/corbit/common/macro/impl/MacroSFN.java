/*
 * Renders the first parameter with ?, ", !, &, /, backslash and : replaced, and with a leading dot
 * turned into an underscore, so the text can be used in a file name.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

public class MacroSFN extends ACorbitMacro {
private static final long serialVersionUID = 1L;
	
	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "SFN";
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
		// Each pattern wraps its character in a class, so the character is matched literally and
		// not as regex syntax.
		strTmp = strTmp.replaceAll("[?]", "_");
		strTmp = strTmp.replaceAll("[\"]", "_");
		strTmp = strTmp.replaceAll("[!]", "_");
		strTmp = strTmp.replaceAll("[&]", "_");
		strTmp = strTmp.replaceAll("[/]", "_");
		
		// The search restarts from the beginning after each replacement. It ends because the
		// inserted text has no backslash. For example "a\b" becomes "a_ b", with an underscore and
		// a space.
		for (
			int iTmp = strTmp.indexOf("\\");
			iTmp != -1;
			iTmp = strTmp.indexOf("\\")
		) {
			strTmp  = strTmp.substring(0, iTmp) + "_ " + strTmp.substring(iTmp + 1);
		}
		
		strTmp = strTmp.replaceAll("[:]", "_");
		
		// Only the first character is changed, so "..x" becomes "_.x".
		if (strTmp.startsWith(".")) {
			strTmp = "_" + strTmp.substring(1);
		}
		
		mr.addPart(new MacroResultString(strTmp));
		strTmp = null;
	}
	
} /* End of class */
