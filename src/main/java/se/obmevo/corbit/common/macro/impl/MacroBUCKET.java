/*
 * Macro BUCKET fetches the value stored under the key in its first parameter, trying the strong
 * bucket first and then the weak bucket, and renders that value into the result. A stored macro
 * container is rendered with this macro's handler, meta and sources. A stored result is added
 * through copy(), and any other value is parsed as macro text and rendered.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.macro.MacroContainer;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroBUCKET extends ACorbitMacro {

	private static final long serialVersionUID = 1L;

	public MacroBUCKET() {
		super();
	}

	public String getMacroName() {
		return "BUCKET";
	}

	protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
		MacroResultContainer mrTmp = null;
		Object objTmp = null;
		renderParameters();
		if (getHandler() != null) {
			objTmp = getHandler().getStrongBucketValue(getRenderedParameter(0).toString());
			if (objTmp == null) {
				// The weak bucket is only consulted when the strong bucket has no value under the
				// key, so a strong entry hides a weak entry with the same key.
				objTmp = getHandler().getWeakBucketValue(getRenderedParameter(0).toString());
			}
		}
		if (objTmp != null) {
			if (objTmp instanceof MacroContainer) {
				mrTmp = CorbitMacroUtil.renderMacro((MacroContainer) objTmp, getHandler(), getMeta(), getSourceFile(), getSourceFTP(), getSourceEmail());
				mr.addParts(mrTmp.results());
			} else if (objTmp instanceof AMacroResult) {
				mr.addPart(((AMacroResult) objTmp).copy());
			} else {
				// Plain values such as a String are treated as macro source, so any macros inside
				// the stored text are expanded as well.
				mrTmp = CorbitMacroUtil.renderMacro(CorbitMacroUtil.parseMacroText(objTmp.toString()), getHandler(), getMeta(), getSourceFile(), getSourceFTP(), getSourceEmail());
				mr.addParts(mrTmp.results());
			}
		}
		mrTmp = null;
		objTmp = null;
	}
}
