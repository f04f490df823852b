/*
 * Renders the slice of the first parameter between a start index (parameter 1) and an end index
 * (parameter 2). A blank start means 0 and a blank end means the full length. Start is raised to
 * at least 0 and end is lowered to at most the length. An empty or inverted range logs a warning
 * and adds nothing, and a result over 50 KiB is added as a file token instead of a string.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.text.ParseException;
import java.util.logging.Level;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultFile;
import se.obmevo.corbit.common.macro.MacroResultString;

public class MacroSUBSTRING extends ACorbitMacro {
private static final long serialVersionUID = 1L;

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "SUBSTRING";
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) throws ParseException {
		String strTmp = null;
		this.renderParameters();
		int iStart = 0;

		// start
		if (this.getRenderedParameter(1).toString().trim().length() == 0) {
			iStart = 0;
		} else {
			// A negative start is raised to 0. Text that is not an integer makes parseInt throw a
			// NumberFormatException, which this method does not catch.
			iStart = Math.max(
				Integer.parseInt(
					this.getRenderedParameter(1).toString().trim()
				),
				0
			);
		}

		// end
		int iEnd = 0;
		if (this.getRenderedParameter(2).toString().trim().length() == 0) {
			// A blank end takes the length of the first parameter, so the slice runs to the end.
			iEnd = this.getRenderedParameter(0).length();
		} else {
			iEnd = Math.min(
				Integer.parseInt(
					this.getRenderedParameter(2).toString().trim()
				),
				this.getRenderedParameter(0).length()
			);
		}

		// Example with "abcdef": start 2 and end 4 give "cd". Start 4 and end 4 fail this test, so
		// the method logs a warning and returns without rendering.
		if (iEnd > iStart) {
			strTmp = this.getRenderedParameter(0).toString();
			strTmp = strTmp.substring(
				Math.max(0, iStart),
				Math.min(iEnd, strTmp.length())
			);

		} else {
			this.getHandler().log(Level.WARNING, "Substring range is incorrect: " + iStart + "-" + iEnd);
		}

		// invalid range, nothing to render
		if (strTmp == null) {
			return;
		}
		
		// Results longer than 50 * 1024 = 51200 characters go into a file token. An IOException
		// while creating it is wrapped in a ParseException with the cause kept.
		if (strTmp.length() > (50 * 1024)) {
			try {
				mr.addPart(
					MacroResultFile.createFileToken(strTmp)
				);
			} catch (IOException e) {
				ParseException eT = new ParseException(
					"Unknown error in macro " + this.getMacroName(),
					-1
				);
				eT.initCause(e);
				throw eT;
			}

		} else {
			mr.addPart(new MacroResultString(strTmp));
		}
	}

} /* End of class */
