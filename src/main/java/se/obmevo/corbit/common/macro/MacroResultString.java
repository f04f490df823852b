/*
 * Holds a text macro result in memory and answers the AMacroResult length, search, substring and
 * clone hooks from it. setText and deserializeValue fill the text, serializeValue writes it with
 * the bucket UID as a macroResultString element, and close drops it. Every read goes through
 * getText, so a null text behaves as an empty string.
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

public class MacroResultString extends AMacroResult {

	private static final long serialVersionUID = 1L;

	public MacroResultString() {
		super();
	}

	public MacroResultString(String strData) {
		super();

		setText(strData);
	}

	@Override
	public MacroResultString cloneImpl(int iOffset, int iLength) {
		return new MacroResultString(getText().substring(Math.max(0, iOffset), Math.min(
				iOffset + iLength, getText().length())));
	}

	@Override
	public void close() {
		mstrText = null;
		super.close();
	}

	/**
	 * Uses the element's XPath string value, its concatenated text, as the text. A failed uid read
	 * is ignored. A failed text read leaves the old text and is logged at SEVERE, with the
	 * element's XML when it can be formatted.
	 */
	public void deserializeValue(Element elXML) {
		try {
			mstrUID = (String) LUtil.getXPathResult(elXML, "./@uid", null, XPathConstants.STRING);
		} catch (XPathExpressionException | IllegalArgumentException e) {
		}

		try {
			mstrText = (String) LUtil.getXPathResult(elXML, ".", null, XPathConstants.STRING);
		} catch (XPathExpressionException | IllegalArgumentException e) {
			if (LUtil.isLogging(Level.SEVERE)) {
				try {
					LUtil.log(Level.SEVERE, new StringBuilder()
							.append("Could not deserialize macro token string item<br />")
							.append(LUtil.string2safeXMLLog(LUtil.formatXML(elXML))).toString(), e);
				} catch (TransformerException e1) {
					LUtil.log(Level.SEVERE, "Could not deserialize macro token string item", e);
				}
			}

		}
	}

	/**
	 * A null text, as before any setText or after close, reads as empty.
	 */
	private String getText() {
		if (mstrText == null) {
			return "";
		}

		return new String(mstrText);
	}

	@Override
	protected int indexOfImpl(String strToken, int iOffset) {
		return getText().indexOf(strToken, iOffset);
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

	@Override
	protected long lengthImpl() {
		return getText().length();
	}

	/**
	 * A null argument is stored as an empty string.
	 */
	public void setText(String strText) {
		if (strText == null) {
			strText = "";
		}

		mstrText = new String(strText);

		strText = null;
	}

	public Element serializeValue() throws IOException {
		Document docXML = LUtil.getEmptyDocument("macroResultString");

		docXML.getDocumentElement().setAttribute("uid", getBucketUID());
		docXML.getDocumentElement().appendChild(docXML.createTextNode(getText()));

		return docXML.getDocumentElement();
	}

	@Override
	public String toStringClassInfo() {
		StringBuffer str = new StringBuffer(super.toStringClassInfo());

		// Shows at most 100 characters: a 150-character text shows characters 0 to 99 followed by
		// "...".
		str.append(" <i>")
				.append(getText().length() > 100 ? new StringBuilder()
						.append(getText().substring(0, 100)).append("...").toString() : getText())
				.append("</i>");

		return str.toString();
	}

	@Override
	protected String toStringImpl(int iStart, int iEnd) {
		return getText().substring(iStart, iEnd);
	}

	private String mstrText = null;
}
