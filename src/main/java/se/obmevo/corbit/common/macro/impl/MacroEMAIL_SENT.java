/*
 * Formats the sent date of the handler's current email, by default as yyyy-MM-dd, and adds it as a
 * string token. Parameters can replace the pattern or shift the date by whole days first.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroEMAIL_SENT extends ACorbitMacro {
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public String getMacroName() {
		return "EMAIL_SENT";
	}
	
	@Override
	public boolean hasNoParameterVariant() {
		return true;
	}
	
	@Override
	protected void renderMacroImpl(
			MacroResultContainer mr
			) throws ParseException {
		SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
		Date dateTmp = null;
		
		renderParameters();
		
		dateTmp = ( getHandler().getEmail() == null ? null : getHandler().getEmail().getSentDate() );
		
		if( getRenderedParameterSize() > 0 ){
			if( dateTmp != null ){
				// The first parameter is either a date pattern or a signed day offset such as "+1"
				// or "-7"; in the offset form the second parameter must hold the pattern.
				if( getRenderedParameter(0).toString().charAt(0) != '+' && getRenderedParameter(0).toString().charAt(0) != '-' ){
					formatDate.applyPattern( getRenderedParameter(0).toString() );
				} else {
					int iStart = Integer.parseInt(getRenderedParameter(0).toString().substring(1));
					iStart *= (getRenderedParameter(0).toString().charAt(0)=='-'?-1:1);
					// Long arithmetic through 24L keeps the millisecond offset from overflowing;
					// "+1" adds 86,400,000 ms.
					dateTmp.setTime( dateTmp.getTime() + (((iStart*24L*60*60)*1000)) );
					
					formatDate.applyPattern( getRenderedParameter(1).toString() );
				}
			}
		}
		
		// When there is no email or no sent date, nothing is added to the result.
		if( dateTmp != null ){
			mr.addPart( AMacroResult.createStringToken(formatDate.format(dateTmp)) );
		}
		formatDate = null;
		dateTmp = null;
	}
	
}
