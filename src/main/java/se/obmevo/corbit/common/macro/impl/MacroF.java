/*
 * Renders a slice of the calculated file name's stem, taken from LUtil.fileStem. calculateName
 * picks a mode from the rendered parameters: "O" cuts relative to the first occurrence of a text,
 * "OI" cuts relative to a numeric index, and otherwise two parameters give 1-based start and end
 * positions. With no parameters, or with a parameter count that no mode handles, the whole stem is
 * returned.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.core.LUtil;

/**
 * %F{oi(optional)}|(textF)|(startPos(opt))|(endpos(opt))
 * %F{textFrom(opt)|(textF(opt))|(startPos)|(endpos)}
 * OR:
 * %F{startPos}|{endpos}
 */
public class MacroF extends ACorbitMacro {
	
	private static final long serialVersionUID = 1;
	
	@Override
	public String getMacroName() {
		return "F";
	}
	
	@Override
	public boolean hasNoParameterVariant() {
		return true;
	}
	
	protected String calculateName(
			String strFileName
			) {
		String strResult = strFileName;
		
		if( getRenderedParameterSize() > 0 ){
			if(
					getRenderedParameter(0).toString().equals("O") ||
					getRenderedParameter(0).toString().equals("OI") ){
				// "O" or "OI" with two parameters keeps the text before the first occurrence of
				// parameter 1; for "report_2020" with "_" this gives "report". If the text is
				// absent or empty, the whole stem is kept.
				if( getRenderedParameterSize() == 2 ){
					int iStart = 0;
					int iEnd = strFileName.length();
					
					if( getRenderedParameter(1).length() > 0 ){
						int iIndexTmp = strFileName.indexOf(getRenderedParameter(1).toString());
						if( iIndexTmp != -1 ){
							iEnd = Math.max(0, Math.min(iEnd, iIndexTmp));
						}
					}
					
					strResult = new String( strFileName.substring(iStart,iEnd) );
				} else if( getRenderedParameterSize() >= 3 ){
					int iStart = 0;
					int iEnd = strFileName.length();
					int iIndexTmp = 0;
					
					// With three or more parameters, an anchor is found: in "OI" it is parameter 1
					// as an index, where -1 means the end; in "O" it is the first occurrence of
					// parameter 1, or 0 if absent.
					if( getRenderedParameter(0).toString().equals("OI") ){
						iIndexTmp = Integer.parseInt( getRenderedParameter(1).toString() );
						
						if( iIndexTmp == -1 ){
							iIndexTmp = iEnd;
						}
					} else {
						if( getRenderedParameter(1).length() > 0 ){
							iIndexTmp = strFileName.indexOf(getRenderedParameter(1).toString());
							if( iIndexTmp == -1 ){
								iIndexTmp = 0;
							}
						}
					}
					
					// The anchor is clamped into the stem, shifted by parameter 2 and clamped
					// again. Parameter 3 sets the length, defaulting to the rest of the stem. For
					// "report_2020", O, "_", 1, 4: anchor 6, shifted to 7, then substring(7, 11)
					// gives "2020".
					iIndexTmp = Math.max(iStart, Math.min(iIndexTmp,iEnd));
					iIndexTmp += Integer.parseInt(getRenderedParameter(2).toString());
					iIndexTmp = Math.max(iStart, Math.min(iIndexTmp,iEnd));
					
					int iStep = iEnd;
					if( getRenderedParameterSize() > 3 && getRenderedParameter(3).toString().trim().length() > 0 ){
						iStep = Integer.parseInt( getRenderedParameter(3).toString().trim() );
					}
					strResult = new String( strFileName.substring( iIndexTmp, Math.min(iIndexTmp+iStep,iEnd) ) );
				}
			} else if( getRenderedParameterSize() == 2 ){
				// Positions are 1-based with an inclusive end: "2" and "4" on "report" become
				// substring(1, 4), "epo". An empty start means 1 and an empty end means the full
				// length.
				int iStart = getRenderedParameter(0).length()<1?0:Integer.parseInt( getRenderedParameter(0).toString() )-1;
				int iEnd = getRenderedParameter(1).length()<1?strFileName.length():Integer.parseInt( getRenderedParameter(1).toString() );
				
				// Clamping keeps both ends inside the stem and the start never past the end, so
				// out-of-range numbers shorten the result instead of throwing; text that is not a
				// number still throws NumberFormatException.
				iEnd = Math.max(0, Math.min(iEnd, strFileName.length()) );
				iStart = Math.max(0, Math.min(iStart, iEnd));
				strResult = new String( strResult.substring( (int)iStart, (int)iEnd ) );
			}
		}
		
		return strResult;
	}
	
	@Override
	protected void renderMacroImpl(
			MacroResultContainer mr
			) throws ParseException {
		String strTmp = null;
		
		renderParameters();
		
		strTmp = LUtil.fileStem( calculateFileName() );
		
		strTmp = calculateName(strTmp);
		
		mr.addPart( AMacroResult.createStringToken(strTmp) );
	}
	
}
