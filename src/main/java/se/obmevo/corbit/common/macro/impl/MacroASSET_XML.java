/*
 * Macro ASSET_XML parses the asset XML stored under the strong bucket key "Portfolio.Asset" into a
 * PortfolioAssetModel. It then serialises the model again with toSmallXML and formats that text
 * with StringUtil.formatXML before emitting it as one string part.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.text.ParseException;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.util.StringUtil;

public class MacroASSET_XML extends ACorbitMacro {

	private static final long serialVersionUID = 1L;

	public MacroASSET_XML() {
		super();
	}

	public String getMacroName() {
		return "ASSET_XML";
	}

	public boolean hasParameterVariant() {
		return false;
	}

	protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
		PortfolioAssetModel asset = null;
		if (getHandler() != null && getHandler().getStrongBucketValue("Portfolio.Asset") != null) {
			asset = new PortfolioAssetModel();
			try {
				asset.setXML(StringUtil.getXMLRootElement(getHandler().getStrongBucketValue("Portfolio.Asset").toString()));
				// Formatting sits inside the try block, so a TransformerException from it is
				// rethrown as a ParseException, just like an IOException from parsing. On either
				// failure, no part is added.
				mr.addPart(new MacroResultString(StringUtil.formatXML(asset.toSmallXML())));
			} catch (IOException | TransformerException e) {
				ParseException eT = new ParseException("Unknown error in macro " + getMacroName(), -1);
				eT.initCause(e);
				throw eT;
			}
		}
	}
}
