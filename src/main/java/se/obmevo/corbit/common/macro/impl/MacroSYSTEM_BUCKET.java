/*
 * Looks up the system bucket item whose key is the first parameter and parses its stored value as
 * macro text. It renders that text with the same handler, meta and source context, then appends
 * all the resulting parts. Stored values can themselves contain macros, which are expanded by this
 * nested render. An unknown key adds nothing.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.util.FTUtil;

/**
 * Parses a system bucket item.
 *
 */
public class MacroSYSTEM_BUCKET extends ACorbitMacro {
private static final long serialVersionUID = 1L;

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "SYSTEM_BUCKET";
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) throws ParseException {
		BucketModel item = null;
		MacroResultContainer mrTmp = null;
		this.renderParameters();

		item = FTUtil.getSystemBucketManager().getSystemBucketWithKey(
			this.getRenderedParameter(0).toString()
		);

		if (item != null) {
			// Passing on the handler, meta and the source file, FTP and email lets macros nested
			// inside the stored value resolve against the same context as this macro.
			mrTmp = CorbitMacroUtil.renderMacro(
				CorbitMacroUtil.parseMacroText(item.getValue()),
				this.getHandler(),
				this.getMeta(),
				this.getSourceFile(),
				this.getSourceFTP(),
				this.getSourceEmail()
			);

			mr.addParts(mrTmp.results());
		}

		item = null;
		mrTmp = null;
	}

} /* End of class */
