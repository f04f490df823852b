/*
 * Runs an XPath expression (parameter 1) against XML given in parameter 0 and adds the string
 * result to the result container. Parameter 0 is used directly when it renders to a single element
 * result. Otherwise its text is parsed as a document, and a warning is logged when that parse
 * returns null. Parameters from index 2 onward are prefix=URI namespace bindings. IO, XPath and
 * argument errors are rethrown as a ParseException that carries the original cause.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.EmptyNamespaceContextMap;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultElement;
import se.obmevo.corbit.common.macro.MacroResultFile;
import se.obmevo.corbit.common.macro.MacroResultString;
import se.obmevo.core.LUtil;

public class MacroXPATH extends ACorbitMacro {

	
	private static final long serialVersionUID = 1L;

	
	@Override
	public String getMacroName() {
		return "XPATH";
	}
	
	@Override
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException {
		Document doc = null;
		Element elRoot = null;
		NamespaceContext ns = null;
		Map<String, String> mapNS = new HashMap<>();
		String strT = null, strTmp = null;
		
		renderParameters();		
		int iPM = getRenderedParameterSize();
		// Each binding is split at its first '=' and both sides are trimmed, so "x = urn:a" maps
		// prefix "x" to "urn:a". A repeated prefix replaces the earlier value.
		for(int iP = 2; iP < iPM; iP++) {
			strT = getRenderedParameter(iP).toString();
			int iIndexTmp = strT.indexOf("=");
			mapNS.put(strT.substring(0, iIndexTmp).trim(), strT.substring(iIndexTmp + 1).trim());
		}
		
		try {
			// A lone element result is evaluated in place, with no round trip through text.
			if(getRenderedParameter(0).results().size() == 1 && getRenderedParameter(0).results().get(0) instanceof MacroResultElement) {
				elRoot = ((MacroResultElement)getRenderedParameter(0).results().get(0)).getElement();
			}
			else {
				doc = LUtil.getXMLDocument(getRenderedParameter(0).toString(), true);
				if(doc == null) {
					getHandler().log(Level.WARNING, LUtil.logWrapCollapsible(
							"Could not create XML document", 
							LUtil.string2safeXMLLog(getRenderedParameter(0).toString())));				
				}
				else {
					elRoot = doc.getDocumentElement();
				}
			}
			
			// When parsing gave no document, no XPath runs and strTmp stays null, so no part is
			// added.
			if(elRoot != null) {
				ns = new EmptyNamespaceContextMap(mapNS);
				// STRING evaluation yields the string value of the first matched node, or "" when
				// nothing matches.
				strTmp = (String)LUtil.getXPathResult(
						elRoot, 
						getRenderedParameter(1).toString(),
						ns,
						XPathConstants.STRING);
			}
		}
		catch(IOException | XPathExpressionException | IllegalArgumentException e) {
			ParseException eT = new ParseException("Unknown error in macro " + getMacroName(), -1);  eT.initCause(e);
			throw eT;
		}
		// Only null is skipped, so an empty match result still adds an empty string part.
		if(strTmp != null) {
			// Large results are stored in a file instead of in memory
			if(strTmp.length() > 51200) {
				try {
					mr.addPart(MacroResultFile.createFileToken(strTmp));
				}
				catch(IOException e) {
					ParseException eT = new ParseException("Unknown error in macro " + getMacroName(), -1);  eT.initCause(e);
					throw eT;					
				}
			}
			else {
				mr.addPart(new MacroResultString(strTmp));
			}
		}
		
		doc = null;
		elRoot = null;
		ns = null;
		mapNS = null;
		strTmp = null;
	}

}
