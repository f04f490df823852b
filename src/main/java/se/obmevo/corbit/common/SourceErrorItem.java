/*
 * A minimal item wrapper that keeps an object ID and a name in plain fields, not model properties.
 * fromXML reads them from the "object-id" and "name" attributes of a given element, and toXML
 * writes them onto a new "SourceItem" root element. Length and last-modified time are fixed at
 * zero, and the item is never a weak reference.
 */
package se.obmevo.corbit.common;

import java.io.IOException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.core.APropertyModel;
import se.obmevo.core.LUtil;

@SuppressWarnings("unchecked")
public class SourceErrorItem extends APropertyModel implements IItemWrapper {

	private static final long serialVersionUID = 1L;

	private String mstrObjectID;
	private String mstrName;

	@Override
	public void fromXML(Element elRoot) throws XPathExpressionException, IllegalArgumentException {
		String strObjectID = null;
		String strName = null;
		try {
			// Each attribute is read in its own try, so a failure on one still lets the other be
			// read. A missing or empty attribute leaves the current field unchanged.
			strObjectID = (String) LUtil.getXPathResult(elRoot, "./@object-id", null, XPathConstants.STRING);
			if (strObjectID != null && !strObjectID.isEmpty()) {
				setObjectID(strObjectID);
			}
		} catch (XPathExpressionException | IllegalArgumentException e) {
			//ignore
		}
		try {
			strName = (String) LUtil.getXPathResult(elRoot, "./@name", null, XPathConstants.STRING);
			if (strName != null && !strName.isEmpty()) {
				setName(strName);
			}
		} catch (XPathExpressionException | IllegalArgumentException e) {
			//ignore
		}
	}

	@Override
	public long getLastModified() {
		return 0;
	}

	public long getLength() {
		return 0;
	}

	@Override
	public String getName() {
		// A null field is returned as "", so toXML never sets a null attribute value.
		return mstrName == null ? "" : mstrName;
	}

	@Override
	public String getObjectID() {
		return mstrObjectID == null ? "" : mstrObjectID;
	}

	@Override
	public boolean isWeakReference() {
		return false;
	}

	@Override
	public void setName(String str) {
		mstrName = str;
	}

	@Override
	public void setObjectID(String str) {
		mstrObjectID = str;
	}

	@Override
	public Element toXML() throws IOException {
		// fromXML reads attributes from whatever element it is handed. It does not check that the
		// element is named "SourceItem".
		Document doc = LUtil.getEmptyDocument("SourceItem");
		Element elRoot = doc.getDocumentElement();

		elRoot.setAttribute("object-id", getObjectID());
		elRoot.setAttribute("name", getName());

		return elRoot;
	}

}
