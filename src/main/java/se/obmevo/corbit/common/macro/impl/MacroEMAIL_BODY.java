/*
 * Adds the body of the handler's current email as a string token, or the empty string when the
 * handler has no email.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroEMAIL_BODY extends ACorbitMacro {
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public String getMacroName() {
		return "EMAIL_BODY";
	}
	
	@Override
	public boolean hasNoParameterVariant() {
		return true;
	}
	
	@Override
	protected void renderMacroImpl(
			MacroResultContainer mr
			) throws ParseException {
		String strTmp = null;
		
		renderParameters();
		
		// With a parameter, its rendered text is passed to getBody; if that gives null or an empty
		// string, or no parameter was given, the plain getBody() is used instead.
		if( getRenderedParameterSize() > 0 ){
			strTmp = (getHandler().getEmail() == null?"":getHandler().getEmail().getBody(getRenderedParameter(0).toString()));
		}
		
		if( strTmp == null || strTmp.length() < 1 ){
			strTmp = (getHandler().getEmail() == null?"":getHandler().getEmail().getBody());
		}
		mr.addPart( AMacroResult.createStringToken(strTmp) );
		strTmp = null;
	}
	
}
