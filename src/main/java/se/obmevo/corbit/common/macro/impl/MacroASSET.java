/*
 * Macro ASSET rebuilds a PortfolioAssetModel from the XML held under the strong bucket key
 * "Portfolio.Asset" and emits the value of the field named by the first parameter. List values are
 * joined with ", ", and other values are emitted through toString.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.util.StringUtil;

public class MacroASSET extends ACorbitMacro {

	private static final long serialVersionUID = 1L;

	public MacroASSET() {
		super();
	}

	public String getMacroName() {
		return "ASSET";
	}

	protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
		PortfolioAssetModel asset = null;
		Object objT = null;
		renderParameters();
		// Without a handler or a stored asset, the macro adds nothing.
		if (getHandler() != null && getHandler().getStrongBucketValue("Portfolio.Asset") != null) {
			asset = new PortfolioAssetModel();
			try {
				// The stored value is turned into text and its root element is parsed. An
				// IOException becomes a ParseException with the original as its cause.
				asset.setXML(StringUtil.getXMLRootElement(getHandler().getStrongBucketValue("Portfolio.Asset").toString()));
			} catch (IOException e) {
				ParseException eT = new ParseException("Unknown error in macro " + getMacroName(), -1);
				eT.initCause(e);
				throw eT;
			}
			// Parameter 0 names the field, and a null field value adds no part. For example, a
			// list value of a and b renders as "a, b".
			objT = asset.getValueForField(getRenderedParameter(0).toString());
			if (objT != null) {
				if (objT instanceof List) {
					mr.addPart(new MacroResultString(StringUtil.join((List) objT, ", ")));
				} else {
					mr.addPart(new MacroResultString(objT.toString()));
				}
			}
		}
	}
}
