/*
 * Adds the sender address of the handler's current email as a string token, or the empty string
 * when no email is set. hasParameterVariant returns false, so the macro takes no parameters.
 */
package se.obmevo.corbit.common.macro.impl;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroEMAIL_SENDER_ADDRESS extends ACorbitMacro {
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public String getMacroName() {
		return "EMAIL_SENDER_ADDRESS";
	}
	
	@Override
	public boolean hasParameterVariant() {
		return false;
	}
	
	@Override
	protected void renderMacroImpl(
			MacroResultContainer mr
			) {
		String strTmp = null;
		
		strTmp = (getHandler().getEmail() == null?"":getHandler().getEmail().getFromAddress());
		mr.addPart( AMacroResult.createStringToken(strTmp) );
		strTmp = null;
	}
	
}
