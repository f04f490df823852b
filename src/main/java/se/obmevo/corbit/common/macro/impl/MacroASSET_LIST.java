/*
 * Macro ASSET_LIST looks up a field on the stored portfolio asset and joins list values with a
 * delimiter chosen by the caller. Parameter 0 names the field, optional parameter 1 gives the
 * delimiter, and the asset XML comes from the strong bucket key "Portfolio.Asset".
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

public class MacroASSET_LIST extends ACorbitMacro {

	private static final long serialVersionUID = 1L;

	public MacroASSET_LIST() {
		super();
	}

	public String getMacroName() {
		return "ASSET_LIST";
	}

	protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
		PortfolioAssetModel asset = null;
		Object objT = null;
		String strDelimiter = null;
		String strTmp = "";
		final int kM;
		renderParameters();
		// Without a second parameter the delimiter stays null, and list items are joined with
		// nothing between them.
		strDelimiter = getRenderedParameterSize() > 1 ? getRenderedParameter(1).toString() : null;
		// The macro needs at least one parameter, a handler and a stored asset; otherwise no part
		// is added.
		if (getRenderedParameterSize() > 0 && getHandler() != null && getHandler().getStrongBucketValue("Portfolio.Asset") != null) {
			asset = new PortfolioAssetModel();
			try {
				asset.setXML(StringUtil.getXMLRootElement(getHandler().getStrongBucketValue("Portfolio.Asset").toString()));
			} catch (IOException e) {
				ParseException eT = new ParseException("Unknown error in macro " + getMacroName(), -1);
				eT.initCause(e);
				throw eT;
			}
			objT = asset.getValueForField(getRenderedParameter(0).toString());
			if (objT != null) {
				if (objT instanceof List) {
					kM = ((List) objT).size();
					for (int k = 0; k < kM; k++) {
						// The delimiter goes in front of every item after the first, so items a,
						// b, c with delimiter "|" give "a|b|c". An item whose text is empty leaves
						// strTmp empty, so the next item gets no delimiter in front of it.
						strTmp += (strTmp.length() > 0 ? (strDelimiter == null ? "" : strDelimiter) : "") + ((List) objT).get(k).toString();
					}
					mr.addPart(new MacroResultString(strTmp));
				} else {
					// A value that is not a list is emitted through its toString, and the
					// delimiter plays no part.
					mr.addPart(new MacroResultString(objT.toString()));
				}
			}
		}
		asset = null;
		objT = null;
		strDelimiter = null;
		strTmp = null;
	}
}
