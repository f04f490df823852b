/*
 * Renders, as a decimal string, the file count that the handler's current source reports for the
 * folder named by the first parameter. With no handler or no source, nothing is added. An
 * IOException from the count fails the render with a ParseException.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

/**
 * Renders the number of files in the folder of the current source.
 *
 */
public class MacroSOURCE_FOLDER_FILE_COUNT extends ACorbitMacro {
private static final long serialVersionUID = 1L;

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "SOURCE_FOLDER_FILE_COUNT";
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) throws ParseException {
		this.renderParameters();
		String strTmp = null;

		if (
			(this.getHandler() != null) &&
			(this.getHandler().getSource() != null)
		) {
			try {
				// Concatenating with "" turns the numeric count into its decimal text, for example
				// 12 into "12".
				strTmp =
					"" +
					this.getHandler().getSource().getFolderFileCount(
						this.getRenderedParameter(0).toString()
					);

			} catch (IOException e) {
				// The stack trace is printed, and only the message text is carried into the
				// ParseException (at offset 0). The IOException is not attached as its cause.
				e.printStackTrace();
				throw new ParseException(
					"Could not calculate folder file count: " + e.getMessage(),
					0
				);
			}
		}

		// strTmp stays null only when the handler or source was missing, and in that case no part
		// is added.
		if (strTmp != null) {
			mr.addPart(new MacroResultString(strTmp));
		}

		strTmp = null;
	}

} /* End of class */
