/*
 * Like the XPATH macro, evaluates an XPath expression (parameter 1) against XML from parameter 0,
 * using parameters 2 and up as prefix=URI namespace bindings. The difference is that it asks for a
 * node rather than a string and adds the matched element to the result container as an element
 * token. A single element result in parameter 0 is used as is; anything else is parsed from its
 * text. A failed parse is logged. IO, XPath and argument errors become a ParseException with the
 * original cause attached.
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
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.EmptyNamespaceContextMap;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultElement;
import se.obmevo.core.LUtil;

public class MacroXPATHEL extends ACorbitMacro {

	
	private static final long serialVersionUID = 1L;

	
	@Override
	public String getMacroName() {
		return "XPATHEL";
	}
	
	
	@Override
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException {
		Document doc = null;
		Element elRoot = null;
		NamespaceContext ns = null;
		Map<String, String> mapNS = new HashMap<>();
		String strT = null;
		Element elTmp = null;

		renderParameters();		
		int iPM = getRenderedParameterSize();
		// Each binding is split at its first '=' and trimmed on both sides. A later duplicate
		// prefix overwrites the earlier one.
		for(int iP = 2; iP < iPM; iP++) {
			strT = getRenderedParameter(iP).toString();
			int iIndexTmp = strT.indexOf("=");
			mapNS.put(strT.substring(0, iIndexTmp).trim(), strT.substring(iIndexTmp + 1).trim());
		}
		
		try {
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
			
			ns = new EmptyNamespaceContextMap(mapNS);
			// NODE evaluation returns the first matching node in document order, or null when
			// nothing matches.
			elTmp = (Element)LUtil.getXPathResult(
					elRoot, 
					getRenderedParameter(1).toString(),
					ns,
					XPathConstants.NODE);
		}
		catch(IOException | XPathExpressionException | IllegalArgumentException e) {
			ParseException eT = new ParseException("Unknown error in macro " + getMacroName(), -1);  eT.initCause(e);
			throw eT;
		}
		
		// With no match, the container is left unchanged.
		if(elTmp != null) {
			mr.addPart(AMacroResult.createElementToken(elTmp));
		}

		doc = null;
		elRoot = null;
		ns = null;
		mapNS = null;
		strT = null;
		elTmp = null;
	}	
	
}
