/*
 * Holds a start time, set to the current time at construction, and an object id created lazily.
 * toXML writes both as attributes of a "timer" element, and fromXML reads them back, keeping
 * current values for anything missing or unreadable. Length and last-modified are always 0.
 */
package se.obmevo.corbit.common;

import java.io.IOException;
import java.util.UUID;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

@SuppressWarnings("nls")
public class FTTimerObject implements IItemWrapper {

	private static final long serialVersionUID = 1L;

	public long mlStart;
	private String mstrObjectID;

	public FTTimerObject() {
		setStart(System.currentTimeMillis());
	}

	@Override
	public void fromXML(final Element elRoot) {
		String strObjectID = null;

		try {
			strObjectID = (String) LUtil.getXPathResult(elRoot, "./@object-id", null, XPathConstants.STRING);
		}
		catch (XPathExpressionException | IllegalArgumentException e) {
		}

		// An empty or missing id leaves the current one, or lets getObjectID generate one later.
		if (strObjectID != null && !strObjectID.isEmpty()) {
			setObjectID(strObjectID);
		}

		try {
			// A missing or non-numeric start attribute keeps the construction time.
			setStart(Long.parseLong((String) LUtil.getXPathResult(elRoot, "./@start", null, XPathConstants.STRING)));
		}
		catch (final Exception e) {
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
		return getObjectID();
	}

	@Override
	public String getObjectID() {
		if (mstrObjectID == null) {
			// The id is built from the start time when first asked for. A start of 1000 gives
			// "Timer 1000 - " plus the first 5 characters of a random UUID. A later setStart does
			// not change an id that already exists.
			mstrObjectID = "Timer " + getStart() + " - " + UUID.randomUUID().toString().substring(0, 5);
		}
		return mstrObjectID;
	}

	public long getStart() {
		return mlStart;
	}

	@Override
	public boolean isWeakReference() {
		return false;
	}

	@Override
	public void setObjectID(final String strObjectID) {
		mstrObjectID = strObjectID;
	}

	public void setStart(final long lStart) {
		mlStart = lStart;
	}

	@Override
	public Element toXML() throws IOException {
		final Document doc = StringUtil.getEmptyDocument("timer");
		final Element elRoot = doc.getDocumentElement();

		elRoot.setAttribute("object-id", getObjectID());
		elRoot.setAttribute("start", "" + getStart());

		return elRoot;
	}
}
