/*
 * Adds a file's content as a file result token. The source is the local file when parameter 0 is
 * absent or empty, otherwise the path in parameter 0. Parameter 1 names the charset, defaulting to
 * UTF-8, and parameters 2 and 3 select a start and end within the result. A file that does not
 * exist adds nothing.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;

import se.obmevo.FileItem;
import se.obmevo.IFileItem;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultFile;

/**
 * %FILE_CONTENT|(UTF-8(opt))|(start(opt))|(end(opt))
 */
public class MacroFILE_CONTENT extends ACorbitMacro {
	
	private static final long serialVersionUID = 1;
	
	@Override
	public String getMacroName() {
		return "FILE_CONTENT";
	}
	
	@Override
	public boolean hasNoParameterVariant() {
		return true;
	}
	
	@Override
	protected void renderMacroImpl(
			MacroResultContainer mr
			) throws ParseException {
		MacroResultFile result = null;
		IFileItem fileTmp = null;
		
		renderParameters();
		
		if( getRenderedParameterSize() == 0 || (getRenderedParameterSize() > 0 && (getRenderedParameter(0) == null || getRenderedParameter(0).length() < 1)) ){
			fileTmp = calculateLocalFile();
		} else {
			fileTmp = new FileItem( getRenderedParameter(0).toString() );
		}
		
		if( fileTmp != null && fileTmp.fileExists() ){
			try{
				// An IOException while creating the token is rethrown as a ParseException carrying
				// the cause. An unknown charset name makes Charset.forName throw an unchecked
				// exception.
				result = AMacroResult.createFileToken(
						fileTmp.getLocalFile(),
						Charset.forName(
								getRenderedParameterSize() >= 2 && getRenderedParameter(1) != null && !getRenderedParameter(1).toString().trim().isEmpty() ?
								getRenderedParameter(1).toString()
								:"UTF-8"
								)
						);
			} catch (IOException e){
				ParseException eT = new ParseException( "Unknown error in macro "+ getMacroName(), -1 );
				eT.initCause(e);
				throw(eT);
			}
			if( getRenderedParameterSize() > 2 ){
				// Offsets are parsed as doubles and truncated, so "10.7" gives 10.
				int iStart = (int)Double.parseDouble( getRenderedParameter(2).toString() );
				int iEnd = (int)result.length();
				
				if( getRenderedParameterSize() > 3 ){
					iEnd = (int)Double.parseDouble( getRenderedParameter(3).toString() );
				}
				// Both offsets are clamped to the result length and the end to no less than the
				// start. With length 100, start 120 and end 50, both become 100, an empty range.
				// setOffset takes the start and a length.
				iStart = Math.max(0, Math.min((int)result.length(), iStart));
				iEnd = Math.max(iStart, Math.min((int)result.length(), iEnd));
				result.setOffset(
						iStart,
						iEnd-iStart
						);
			}
			if( result != null ){
				mr.addPart(result);
			}
		}
		
		result = null;
		fileTmp = null;
	}
	
}
