/*
 * Looks up one EXIF value of the local file, keyed by the integer tag given as parameter 0, and
 * adds it as a string token. The loaded tag map is cached in the handler's weak bucket under
 * "source.exif." plus the file path.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.util.FTUtil;

public class MacroEXIF extends ACorbitMacro {

	private static final long serialVersionUID = 1L;
	
	@Override
	public String getMacroName() {
		return "EXIF";
	}
	
	@Override
	protected void renderMacroImpl(
			MacroResultContainer mr
			) throws ParseException {
		String strTmp = null;
		Map<Integer, String> mapExif =
				( getHandler() != null?
						(Map<Integer, String>)getHandler().getWeakBucketValue("source.exif." +calculateLocalFile().getFilePath())
						:null );
		
		renderParameters();
		
		if( mapExif == null ){
			try{
				// Loading happens only on a cache miss; an IOException is rethrown as a
				// ParseException with the original as its cause.
				mapExif = FTUtil.loadExif( calculateLocalFile(), null );
			} catch (IOException e){
				ParseException eT = new ParseException( "Unknown error in macro "+ getMacroName(), -1 );
				eT.initCause(e);
				throw(eT);
			}
			if( mapExif != null ){
				getHandler().setWeakBucketValue( "source.exif." + calculateLocalFile().getFilePath(), mapExif );
			}
		}
		
		// A missing parameter, a non-numeric tag or an absent tag leaves the text null or empty;
		// any exception here is swallowed, so the macro renders an empty string.
		try{
			strTmp =
					(mapExif != null && mapExif.containsKey( Integer.parseInt(getRenderedParameter(0).toString()) )?
							mapExif.get( Integer.parseInt(getRenderedParameter(0).toString()) ).toString()
							:"");
		}catch(Exception e){}
		
		mr.addPart( AMacroResult.createStringToken( strTmp == null ? "" : strTmp) );
	}
	
}
