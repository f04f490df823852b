/*
 * Wraps a DOM element as a macro result whose text is the element's XML as formatted by
 * LUtil.formatXML. Length, search and substring all work on that text, and the length is computed
 * once and cached. It reports itself readable from RAM, not stored on file and not a streamed
 * list.
 */
package se.obmevo.corbit.common.macro;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.core.LUtil;

public class MacroResultElement extends AMacroResult {
	protected MacroResultElement(Element el) {
		super();
		// A deep clone keeps later changes to the caller's element out of this result.
		mel = el == null ? null : ((Element)el.cloneNode(true));
		
	}
	public MacroResultElement() {
		super();
	}
	@Override
	public MacroResultElement cloneImpl(int iOffset, int iLength) {
		return new MacroResultElement((Element) getElement().cloneNode(true));
	}

	@Override
	public void close() {
		mel = null;
		super.close();
	}
	public void deserializeValue(Element elXML) {
		try {
			mstrUID = (String) LUtil.getXPathResult(elXML, "./@uid", null, XPathConstants.STRING);
		} catch (XPathExpressionException | IllegalArgumentException e) {
		}

		try {
			mel = (Element) LUtil.getXPathResult(elXML, "./*[1]", null, XPathConstants.NODE);
		} catch (XPathExpressionException | IllegalArgumentException e) {
			if (LUtil.isLogging(Level.SEVERE)) {
				try {
					LUtil.log(Level.SEVERE, new StringBuilder("Could not deserializemacro result element<br />")
							.append(LUtil.string2safeXMLLog(LUtil.formatXML(elXML))).toString(), e);
				} catch (TransformerException ex) {
					LUtil.log(Level.SEVERE, "Could not deserialize macro result element", e);
				}
			}
		}
	}
	public Element getElement() {
		return mel;
	}
	@Override
	protected int indexOfImpl(String strToken, int iOffset) {
		
		try {
			// The XML is formatted again on each call, and a formatting failure reads as no match.
			return LUtil.formatXML(getElement()).indexOf(strToken, iOffset);
		} catch (TransformerException e) {
			return -1;
		}
	}
	@Override
	public boolean isReadableFromRAM() {
		return true;
	}
	@Override
	public boolean isStoredOnFile() {
		return false;
	}
	@Override
	public boolean isStreamedList() {
		return false;
	}
	private int miLength = -1;
	@Override
	protected long lengthImpl() {
		// The value -1 marks the length as not yet computed, and a formatting failure caches 0.
		if (miLength == -1) {
			try {
				miLength = LUtil.formatXML(getElement()).length();
			} catch (TransformerException e) {
				miLength = 0;
			}
		}
		return miLength;
	}
	public Element serializeValue() throws IOException {
		Document doc = LUtil.getEmptyDocument("macroResultElement");
		doc.getDocumentElement().setAttribute("uid", getBucketUID());
		// importNode copies the element deeply into the new document and leaves the held element
		// as it is.
		if (getElement() != null)
			doc.getDocumentElement().appendChild(doc.importNode(getElement(), true));

		return doc.getDocumentElement();

	}
	@Override
	protected String toStringImpl(int iStart, int iEnd) {
		try {
			// A formatting failure gives an empty string.
			return LUtil.formatXML(getElement()).substring(iStart, iEnd);
		} catch (TransformerException e) {
			return "";
		}
	}
	private Element mel;
}
