/*
 * Macro BASE64_FROM_FILE reads the file at the path given by the first parameter and emits its
 * content Base64-encoded through LUtil.file2Base64. The size test uses the file's length on disk,
 * not the encoded length, to choose between a file token and a string part.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.logging.Level;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultFile;
import se.obmevo.corbit.common.macro.MacroResultString;
import se.obmevo.core.LUtil;

public class MacroBASE64_FROM_FILE extends ACorbitMacro {

	private static final long serialVersionUID = 1L;

	public MacroBASE64_FROM_FILE() {
		super();
	}

	public String getMacroName() {
		return "BASE64_FROM_FILE";
	}

	protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
		renderParameters();
		File file = new File(getRenderedParameter(0).toString());
		// Files larger than 50 KB are passed on as a file token
		if (file.exists() && file.length() > 1024 * 50) {
      try {
				mr.addPart(MacroResultFile.createFileToken(LUtil.file2Base64(file.getPath())));
      } catch (IOException e) {
        ParseException eT = new ParseException("Unknown error in macro " + getMacroName(), -1);
        eT.initCause(e);
        throw eT;
      }
		} else if (file.exists()) {
      mr.addPart(new MacroResultString(LUtil.file2Base64(file.getPath())));
		} else {
			// A missing path only logs a warning through the handler and adds no part, so
			// rendering continues.
			getHandler().log(Level.WARNING, "Could not find file " + getRenderedParameter(0).toString());
		}
	}
}
