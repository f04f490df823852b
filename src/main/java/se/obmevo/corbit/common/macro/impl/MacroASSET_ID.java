/*
 * Macro ASSET_ID emits the ID of the portfolio asset whose XML is stored under the strong bucket
 * key "Portfolio.Asset". The XML is parsed into a new PortfolioAssetModel on every render, and no
 * parameters are used.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.util.StringUtil;

public class MacroASSET_ID extends ACorbitMacro {

	private static final long serialVersionUID = 1L;

	public MacroASSET_ID() {
		super();
	}

	public String getMacroName() {
		return "ASSET_ID";
	}

	public boolean hasParameterVariant() {
		return false;
	}

	protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
		PortfolioAssetModel asset = null;
		// A null handler and a missing asset both leave the result untouched, rather than adding
		// an empty part.
		if (getHandler() != null && getHandler().getStrongBucketValue("Portfolio.Asset") != null) {
			asset = new PortfolioAssetModel();
			try {
				// A read failure surfaces as a ParseException that carries the IOException as its
				// cause.
				asset.setXML(StringUtil.getXMLRootElement(getHandler().getStrongBucketValue("Portfolio.Asset").toString()));
			} catch (IOException e) {
				ParseException eT = new ParseException("Unknown error in macro " + getMacroName(), -1);
				eT.initCause(e);
				throw eT;
			}
			mr.addPart(new MacroResultString(asset.getID()));
		}
		asset = null;
	}
}
