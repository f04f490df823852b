/*
 * Treats an ordered run of AMacroResult parts as one text whose positions run across part
 * boundaries. The position methods walk the parts in order, keeping a running offset iO of the
 * lengths passed so far, and map container positions to positions inside a part. Every insertion
 * goes through addPart. serializeValue and deserializeValue share one wrapper-element format, and
 * close releases every part and then empties the list.
 */
package se.obmevo.corbit.common.macro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.bucket.BucketUtil;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.core.LUtil;

public class MacroResultContainer implements IBucketItem, AutoCloseable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null parts and parts of length zero or less are dropped, so every stored part has a positive
	 * length.
	 */
	public MacroResultContainer addPart(final AMacroResult part)
	{
		if (part == null || part.length() <= 0)
			return this;

		getParts().add(part);

		return this;
	}

	public MacroResultContainer addParts(final Collection<AMacroResult> lst) {
		if (lst != null) {
			for (AMacroResult token : lst) {
				addPart(token);
			}
			return this;
		}

		return this;
	}

	/**
	 * Builds a container for positions iStart to iEnd. A part starting at or after iStart is
	 * cloned from its start for iEnd-iO chars, and the part holding iStart is cloned from
	 * iStart-iO for iEnd-iStart chars. Earlier parts are skipped, and the walk stops once iO
	 * reaches iEnd. Example: with parts of 10 and 10, clone(12, 18) skips the first part and
	 * clones the second from 2 for 6 chars; iO is then 20 and the loop ends.
	 */
	public MacroResultContainer clone(int iStart, int iEnd) {
		MacroResultContainer mrc = new MacroResultContainer();
		int iO = 0;		
		for(AMacroResult token : getParts()) {
			if (iO >= iStart)
				mrc.addPart(token.clone(0, iEnd-iO));
			else if (iO + token.length() > iStart) {
				mrc.addPart(token.clone(iStart - iO, iEnd - iStart));
			}
			iO += token.length();
			if (iO >= iEnd)
				break;
		}
		
		return mrc;
	}

	@Override
	public MacroResultContainer copy() {
		MacroResultContainer mr = new MacroResultContainer();
		for (AMacroResult macro : getParts()) {
			mr.addPart(macro.copy());
		}

		return mr;
	}
	

	/**
	 * Reads the form serializeValue writes. The first child element of each
	 * macroResultContainerListItem is parsed into a part, and a failed item is logged and skipped
	 * so the rest still load.
	 */
	public void deserializeValue(Element elXML) {
		NodeList lstValue = null;

		try {
			mstrUID = (String) LUtil.getXPathResult(elXML, "./@uid", null, XPathConstants.STRING);
		} catch (XPathExpressionException | IllegalArgumentException e) {
		}
		try {
			lstValue = (NodeList) LUtil.getXPathResult(elXML, "./macroResultContainerListItem", null,
					XPathConstants.NODESET);
		} catch (XPathExpressionException | IllegalArgumentException e) {
			if (LUtil.isLogging(Level.SEVERE)) {
				try {
					LUtil.log(Level.SEVERE, new StringBuilder("Could not deserialize macro result container<br />")
							.append(LUtil.string2safeXMLLog(LUtil.formatXML(elXML))).toString(), e);
				} catch (TransformerException ex) {
					LUtil.log(Level.SEVERE, "Could not deserialize macro result container", e);
				}
			}
		}
		

		int iM = lstValue == null ? 0 : lstValue.getLength();		
		for(int i = 0 ; i < iM ; i++) {
			try {
				addPart((AMacroResult)BucketUtil.parse((Element)LUtil.getXPathResult((Element)lstValue.item(i), "./*[1]", null, XPathConstants.NODE)));
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException
					| XPathExpressionException | IllegalArgumentException e) {
				if (LUtil.isLogging(Level.SEVERE)) {
					try {
						LUtil.log(Level.SEVERE, new StringBuilder("Could not deserialize macro result container list item<br />")
								.append(LUtil.string2safeXMLLog(LUtil.formatXML(elXML))).toString(), e);
					} catch (TransformerException ex) {
						LUtil.log(Level.SEVERE, "Could not deserialize macro result container list item", e);
					}
				}
			}
		}
	}

	@Override
	public void close()  throws Exception
	{
		// Part exceptions are ignored so one failing part does not stop the others, and the
		// finally block empties the list in any case.
		try {
			for(AMacroResult macro : getParts()) {
				try{
				macro.close();
				} catch (Exception e) {}
			}
		}
		finally {
			getParts().clear();
		}
		
	}

	private List<AMacroResult> getParts() {
		if (mlstPart == null)
			mlstPart = new ArrayList<>();

		return mlstPart;
	}

	@Override
	public String getBucketUID() {
		// Made on first request and kept, unless deserializeValue has already set it.
		if (mstrUID == null) {
			mstrUID = UUID.randomUUID().toString();
		}
		return mstrUID;
	}

	/**
	 * Returns the container position of the first match at or after iOffset, or -1, and a match
	 * must lie within one part. Parts not readable from RAM are not searched but still advance iO.
	 * Example: with parts of 4 and 6 and iOffset 6, the first part is passed, the second is
	 * searched from 2, and a hit at 3 there returns 7.
	 */
	public int indexOf(String strToken, int iOffset) {
		//Search up char pos of iOffset
		int iO = 0;
		for (AMacroResult token : getParts()) {
			if (!token.isReadableFromRAM()) {
				iO += token.length();
				continue;
			}
			if (iO > iOffset) {
				int iI = token.indexOf(strToken, 0);
				if (iI != -1)
					return (iO + iI);
			} else if (iO + token.length() > iOffset) {
				int iI = token.indexOf(strToken, iOffset - iO);
				if (iI != -1)
					return (iO + iI);
			}

			iO += token.length();
		}

		return -1;
	}

	public boolean isStreamedList() {
		boolean fStreamList = !getParts().isEmpty()
				&& getParts().get(getParts().size() - 1).isStreamedList();
		return fStreamList;
	}

	public int length() {
		int iL = 0;
		for (AMacroResult token : getParts())
			iL += token.length();
		return iL;
	}


	public List<AMacroResult> results() {
		List<AMacroResult> lst = new ArrayList<>(getParts());
		return lst;
	}


	public Element serializeValue() throws IOException {
		Document doc = LUtil.getEmptyDocument("macroResultContainer");
		Element elListItem = null;
		Element elTmp = null;
		doc.getDocumentElement().setAttribute("uid", getBucketUID());

		for (AMacroResult macro : getParts()) {
			elTmp = BucketUtil.getElement(macro);
			if (elTmp != null) {
				elListItem = doc.createElement("macroResultContainerListItem");
				doc.getDocumentElement().appendChild(elListItem);
				elListItem.appendChild(doc.adoptNode(elTmp));
			}
		}
		elListItem = null;
		elTmp = null;

		return doc.getDocumentElement();
	}

	/**
	 * Each streamed-list part's returned count advances the index, so numbering runs on across
	 * parts: counts of 3 and 2 from offset 0 start the second part at 3.
	 */
	public void streamList(MacroListStreamer streamer, int iIndexOffset) throws Exception {

		int iIterationCount = 0;
		int iIterationIndex = Math.max(0, iIndexOffset);

		for (AMacroResult token : getParts()) {
			if (token.isStreamedList()) {
				iIterationCount = token.streamList(streamer, iIterationIndex);
				iIterationIndex += iIterationCount;
			}

		}
	}

	@Override
	public String toString() {
		StringBuffer strOut = new StringBuffer();
		for (AMacroResult macro : getParts()) {
			strOut.append(macro.toString());
		}

		return strOut.toString();
	}

	public String toStringClassInfo() {
		StringBuffer strOut = new StringBuffer();
		strOut.append("[#<b>").append(getBucketUID()).append("</b> - ").append(this.getClass().getName()).append("]");

		for (AMacroResult macro : getParts()) {
			strOut.append("<br />&nbsp;&nbsp;&nbsp;");
			strOut.append(macro.toStringClassInfo());
		}

		return strOut.toString();
	}

	/**
	 * Parts ending before iStart are skipped and the rest are appended whole. The first part
	 * crossing min(iEnd, length()) is cut with its own toStringLimit and ends the loop. Example:
	 * with parts of 5 and 5 and iEnd 7, the first part is appended and the second is rendered with
	 * toStringLimit(0, 2, token).
	 */
	public String toStringLimit(int iStart, int iEnd, String strMaxExceedToken) throws IOException {
		boolean fExceed = length() > iEnd;
		int iREnd = Math.min(iEnd, length());
		long lPos = 0;
		boolean fEnd = false;

		StringBuffer strOut = new StringBuffer();

		for (AMacroResult macro : getParts()) {
			if (lPos + macro.length() > iREnd) {
				strOut.append(macro.toStringLimit(0, (int)(iREnd - lPos), strMaxExceedToken));
				// The cut part was passed strMaxExceedToken, so fEnd keeps the check after the
				// loop from adding it again.
				fEnd = true;
				break;
			}

			else if ((lPos + macro.length()) < iStart) {
				lPos += macro.length();
				continue;
			}

			strOut.append(macro.toString());
			lPos += macro.length();

		}

		// Append the exceed token if exceeded
		if (!fEnd && fExceed && strOut.length() > 0)
			strOut.append(strMaxExceedToken);

		return strOut.toString();

	}

	private List<AMacroResult> mlstPart;

	private String mstrUID;
}
