/*
 * Reads the clipping paths of an image file through LImageUtil and stores them in the handler's
 * weak bucket, adding no output.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.util.LImageUtil;

public class MacroCLIPPING_PATH_LIST extends ACorbitMacro {
	private static final long serialVersionUID = 1L;

	public String getMacroName() {
		return("CLIPPING_PATH_LIST");
	}

	
	public boolean hasNoParameterVariant() {
		return(true);
	}
	
	
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException {
		FTFile fileTmp = null;
		
		this.renderParameters();
		
		// A missing, null or blank parameter 0 falls back to calculateLocalFile(); otherwise
		// parameter 0 is used as the file path.
		if (this.getRenderedParameterSize() == 0 || (this.getRenderedParameterSize() > 0 && (this.getRenderedParameter(0) == null || this.getRenderedParameter(0).toString().trim().length() < 1)))
			fileTmp = this.calculateLocalFile();
		else
			fileTmp = new FTFile(this.getRenderedParameter(0).toString());
		
		// The bucket name is parameter 1 when it is non-empty, else 'clippingpath-list'. Without a
		// handler the paths are neither read nor stored.
		if (this.getHandler() != null)
			this.getHandler().setWeakBucketValue(this.getRenderedParameterSize() > 1 && this.getRenderedParameter(1) != null && this.getRenderedParameter(1).toString().length() > 0 ? this.getRenderedParameter(1).toString() : "clippingpath-list", LImageUtil.getClippingPaths(fileTmp, null));
		
		fileTmp = null;
	}
}
