/*
 * Renders an extra text only when the file name built from the enclosing macro sequence would
 * collide with an existing file. Each pass rebuilds the current macro sequence without this macro,
 * renders it into a path under the root file, or as a bare path when there is no root, and checks
 * whether that file exists. On a collision it retries with a growing free index, splicing
 * parameter 0's macros in at this macro's position. Once a free name is found, parameter 0 is
 * rendered into the result only if at least one retry happened.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.FileItem;
import se.obmevo.IFileItem;
import se.obmevo.corbit.common.macro.AFilePathMacro;
import se.obmevo.corbit.common.macro.AMacro;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.macro.MacroContainer;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

public class MacroDUPLICATE_FILE_EXTRA extends AFilePathMacro {

	private static final long serialVersionUID = 1L;
	
	@Override
	public String getMacroName() {
		return "DUPLICATE_FILE_EXTRA";
	}
	
	@Override
	protected void renderMacroImpl(
			MacroResultContainer mr
			) throws ParseException {
		MacroContainer mcTmp = null;
		MacroResultContainer resT = null;
		StringBuffer strT = new StringBuffer();
		String strCurrentName = null;
		IFileItem fileTmp = null;
		IFileItem fileTmpPrevious = null;
		// Starts at -1 so the first pass builds the plain name without the extra. The first
		// collision sets it to 1 and each later one adds 1, giving -1, 1, 2, 3 and so on; the
		// index is also passed to the path renderer.
		int	iFreeIndex = -1;
		
		do{
			mcTmp = new MacroContainer();
			
			//remove the part containing the given macro %DUPLICATE_FILE_EXTRA from the current filename
			int iTmp = 0;
			if( getCurrentMacro() != null ){
				for( AMacro mt : getCurrentMacro().macros() ){
					if( getCurrentMacroLocation() == iTmp){
						// At this macro's own position, the extra's macros go in only once an
						// index has been assigned, so the first attempt reproduces the name the
						// rest of the sequence would give.
						if( iFreeIndex > 0 ) mcTmp.addParts( getParameter(0).macros() );
						++iTmp;
					} else {
						mcTmp.addPart( mt );
						++iTmp;
					}
				}
			}
			
			//evaluate the filename
			strCurrentName = CorbitMacroUtil.renderFilePathMacro(
					mcTmp,
					getHandler(),
					this.getMeta(),
					getSourceFile(),
					getSourceZIP(),
					this.getRootFile(),
					this.getSourceFTP(),
					this.getSourceEmail(),
					this.getIndex(),
					iFreeIndex
				);
			
			//append the filepath to the root path
			if( getRootFile() == null ){
				fileTmp = new FileItem( strCurrentName );
			} else {
				fileTmp = getRootFile().appendFileName( strCurrentName );
			}
			
			// If two consecutive attempts give the same path, the index does not change the name,
			// so the loop stops here rather than spinning; nothing is added in that case.
			if( fileTmpPrevious != null && fileTmp != null && fileTmpPrevious.getFilePath().equals(fileTmp.getFilePath()) ){
				break;
			}
			
			if (fileTmp.fileExists()) {
				fileTmpPrevious = fileTmp;
				// A new container is built on every pass, so the old one is closed before
				// retrying; close failures are ignored.
				try{mcTmp.close();}catch(Exception e){}
				iFreeIndex = ((iFreeIndex<0)?1:(iFreeIndex+1));
				continue;
			} else {
				strT.setLength(0);
				// A name that was free on the first pass yields no output; only a retried name
				// gets the rendered extra.
				if( iFreeIndex > 0 ){
					for( AMacro macro : getParameter(0).macros() ){
						resT = macro.renderMacro();
						if( resT != null ){
							strT.append( resT.toString() );
						}
					}
					mr.addPart( new MacroResultString(strT.toString()) );
				}
			}
			try{mcTmp.close();}catch(Exception e){}
			break;
		} while( true );
		
		strT = null;
		fileTmp = null;
		mcTmp = null;
		resT = null;
		strCurrentName = null;
	}
	
}
