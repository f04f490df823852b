/*
 * Holds an ordered list of macro results as one result whose length is its item count rather than
 * a character count, so inside a container each item takes one position. It cannot be searched or
 * read as text: indexOfImpl always gives -1, and isReadableFromRAM is false, so the container's
 * indexOf passes over it. Its text is only a size label. serializeValue and deserializeValue write
 * and read items wrapped in listItem elements.
 */
package se.obmevo.corbit.common.macro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.bucket.BucketUtil;
import se.obmevo.core.LUtil;

public class MacroResultList extends AMacroResult implements IMacroList{

	private static final long serialVersionUID = 1L;

	public MacroResultList() {
		super();
	}
	/**
	 * Items are added as given, with no filtering of null or empty items.
	 */
	public void add(AMacroResult item) {
		getItems().add(item);
	}
	
	@Override
	public MacroResultList cloneImpl(int iOffset, int iLength) {
		MacroResultList data = new MacroResultList();
		// Copies items iOffset to iOffset+iLength-1 by index, so offset 1 and length 2 copy items
		// 1 and 2. A range past the end throws from List.get.
		for(int i = iOffset ; i < iOffset + iLength ; i++) {
			data.add(getItems().get(i).copy());
		}
		return data;
	}
	
	@Override
	public void close() {
		// Items are dropped from the list without being closed themselves.
		getItems().clear();
		super.close();
	}
	/**
	 * Parses the first child element of each listItem with BucketUtil.parse. A failed item is
	 * logged and skipped, and a failed uid read is ignored.
	 */
	public void deserializeValue(Element elXML) {
		NodeList lstValue = null;
		

		try {
			mstrUID = (String) LUtil.getXPathResult(elXML, "./@uid", null, XPathConstants.STRING);
		} catch (XPathExpressionException | IllegalArgumentException e) {
		}
		try {
			lstValue = (NodeList) LUtil.getXPathResult(elXML, "./listItem", null,
					XPathConstants.NODESET);
		} catch (XPathExpressionException | IllegalArgumentException e) {
			if (LUtil.isLogging(Level.SEVERE)) {
				try {
					LUtil.log(Level.SEVERE, new StringBuilder("Could not deserialize macro list item<br />")
							.append(LUtil.string2safeXMLLog(LUtil.formatXML(elXML))).toString(), e);
				} catch (TransformerException ex) {
					LUtil.log(Level.SEVERE, "Could not deserialize macro list item", e);
				}
			}
		}
		

		int iM = lstValue == null ? 0 : lstValue.getLength();		
		for(int i = 0 ; i < iM ; i++) {
			try {
				
				add((AMacroResult)BucketUtil.parse((Element)LUtil.getXPathResult((Element)lstValue.item(i), "./*[1]", null, XPathConstants.NODE)));
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException
					| XPathExpressionException | IllegalArgumentException e) {
				if (LUtil.isLogging(Level.SEVERE)) {
					try {
						LUtil.log(Level.SEVERE, new StringBuilder("Could not deserialize macro list item<br />")
								.append(LUtil.string2safeXMLLog(LUtil.formatXML(elXML))).toString(), e);
					} catch (TransformerException ex) {
						LUtil.log(Level.SEVERE, "Could not deserialize macro list item", e);
					}
				}
			}
		}
	}
	
	@Override
	public AMacroResult get(int iIndex) {

		return getItems().get(iIndex);
	}

	private List<AMacroResult> getItems()
	{
		if(mlst == null)
			mlst = new ArrayList<>();
		
		return mlst;
	}
	
	@Override
	protected int indexOfImpl(String strToken, int iOffset) {
		return -1;
	}
	@Override
	public boolean isReadableFromRAM() {
		return false;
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
		return size();
	}
	public Element serializeValue() throws IOException {
		Document doc = LUtil.getEmptyDocument("macroResultList");
		Element elListItem = null;
		Element elTmp = null;
		doc.getDocumentElement().setAttribute("uid", getBucketUID());
		
		int iM = size();
		// Items for which BucketUtil.getElement gives null are left out, so a round trip can give
		// fewer items.
		for(int i = 0 ; i < iM ; i++) {
			elTmp = BucketUtil.getElement(get(i));
			if (elTmp != null) {
				elListItem = doc.createElement("listItem");
				doc.getDocumentElement().appendChild(elListItem);
				elListItem.appendChild(doc.adoptNode(elTmp));
			}
		}
		elListItem = null;
		elTmp = null;
		
		return doc.getDocumentElement();

	}
	@Override
	public int size() {
		return getItems().size();
	}
	@Override
	protected String toStringImpl(int iStart, int iEnd) {
		// The range is ignored, and the text is always List[ followed by the item count, for
		// example List[3].
		return new StringBuilder("List[").append(size()).append("]").toString();
	}
	
	private List<AMacroResult> mlst;

}
