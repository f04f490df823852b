/*
 * Holds one e-mail's header fields, dates, bodies keyed by MIME type and attachment list, and
 * converts it to and from an lemailData XML element. fromXML walks the root's child elements by
 * tag name and hands each EmailAttachment child to LEmailAttachment.fromXML. toXML rebuilds the
 * same tags and adopts each attachment's own element into its document. Getters turn missing
 * strings into empty text, and toHTMLString renders the header fields as an escaped table.
 */
package se.obmevo.core.email;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.obmevo.IItemWrapper;
import se.obmevo.util.StringUtil;

/**
 * An e-mail as a handler carries it: sender, receiver, subject, dates, bodies by MIME type and
 * attachments. Its XML form has the root tag <code>lemailData</code>:
 * 
 * <pre>
 * &lt;lemailData object-id="..." weakReference="false"&gt;
 *   &lt;from personal="Ann"&gt;ann@example.se&lt;/from&gt; &lt;to&gt;..&lt;/to&gt; &lt;subject&gt;..&lt;/subject&gt;
 *   &lt;sent&gt;millis&lt;/sent&gt; &lt;received&gt;millis&lt;/received&gt;
 *   &lt;body type="text/plain"&gt;..&lt;/body&gt; &lt;body type="text/html"&gt;..&lt;/body&gt;
 *   &lt;attachments&gt;&lt;EmailAttachment .../&gt;&lt;/attachments&gt;
 * &lt;/lemailData&gt;
 * </pre>
 */
public class LEmailData implements IItemWrapper {

	private static final long serialVersionUID = 1L;

	/**
	 * The body type getBody() prefers over all others.
	 */
	private static final String TYPE_PLAIN = "text/plain";

	private String mstrObjectID;
	private boolean mfWeakReference;
	private String mstrFromAddress;
	private String mstrFromPersonal;
	private String mstrToAddress;
	private String mstrSubject;
	private Date mdateSent;
	private Date mdateReceived;
	/**
	 * Insertion order is kept, so getBody() can fall back on the first body read and toXML writes
	 * the bodies in the order they were read.
	 */
	private final Map<String, String> mmapBody = new LinkedHashMap<>();
	private final List<LEmailAttachment> mlstAttachment = new ArrayList<>();

	public LEmailData() {
		// for ItemWrapperUtil
	}

	/**
	 * Dates are stored as epoch milliseconds; surrounding whitespace is trimmed, and non-numeric
	 * text throws NumberFormatException out of fromXML.
	 */
	private static Date readDate(final Element el) {
		return new Date(Long.parseLong(el.getTextContent().trim()));
	}

	@Override
	public void fromXML(final Element elRoot) {
		mstrObjectID = elRoot.getAttribute("object-id").isEmpty() ? null : elRoot.getAttribute("object-id");
		// Only the exact text "true" sets the flag; a missing attribute leaves it false.
		mfWeakReference = "true".equals(elRoot.getAttribute("weakReference"));
		// Only bodies and attachments are reset here; on a reused instance, header fields and
		// dates keep their earlier values when this element lacks their tags.
		mmapBody.clear();
		mlstAttachment.clear();
		for (Node node = elRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Text, whitespace and comment nodes between the tags are skipped.
			if (!(node instanceof Element)) {
				continue;
			}
			final Element el = (Element) node;

			switch (el.getTagName()) {
				case "from":
					mstrFromAddress = el.getTextContent();
					mstrFromPersonal = el.getAttribute("personal");
					break;
				case "to":
					mstrToAddress = el.getTextContent();
					break;
				case "subject":
					mstrSubject = el.getTextContent();
					break;
				case "sent":
					mdateSent = readDate(el);
					break;
				case "received":
					mdateReceived = readDate(el);
					break;
				case "body":
					// A missing type attribute gives the key ""; a repeated type replaces the
					// earlier text but keeps that type's first position in the map.
					mmapBody.put(el.getAttribute("type"), el.getTextContent());
					break;
				case "attachments":
					for (Node nodeA = el.getFirstChild(); nodeA != null; nodeA = nodeA.getNextSibling()) {
						// Only EmailAttachment children are read; other elements inside
						// attachments are ignored.
						if (nodeA instanceof Element && "EmailAttachment".equals(nodeA.getNodeName())) {
							final LEmailAttachment att = new LEmailAttachment();

							att.fromXML((Element) nodeA);
							mlstAttachment.add(att);
						}
					}
					break;
				// Unknown tags are ignored, so extra elements do not stop reading.
				default:
					break;
			}
		}
	}

	/**
	 * @return the attachments, in message order
	 */
	public List<LEmailAttachment> getAttachments() {
		// The live list is returned, so the caller's changes show up in later toXML and
		// toHTMLString output.
		return mlstAttachment;
	}

	/**
	 * @return the plain text body, or else the first body there is, "" when there is none
	 */
	public String getBody() {
		if (mmapBody.containsKey(TYPE_PLAIN)) {
			return mmapBody.get(TYPE_PLAIN);
		}

		// Example: with bodies read as text/html and then text/enriched, the text/html body is
		// returned; once a text/plain body is present it wins regardless of order.
		return mmapBody.isEmpty() ? "" : mmapBody.values().iterator().next();
	}

	/**
	 * @param strType a MIME type, e.g. "text/html"
	 * @return the body of that type, null when there is none
	 */
	public String getBody(final String strType) {
		return mmapBody.get(strType);
	}

	/**
	 * @return the sender address, "" when unknown
	 */
	public String getFromAddress() {
		return mstrFromAddress == null ? "" : mstrFromAddress;
	}

	/**
	 * @return the display name of the sender, "" when the message has none
	 */
	public String getFromPersonal() {
		return mstrFromPersonal == null ? "" : mstrFromPersonal;
	}

	/**
	 * @return the received date, else the sent date, in milliseconds; 0 when neither is known
	 */
	@Override
	public long getLastModified() {
		// Example: received unknown and sent at 1000 gives 1000; both unknown gives 0.
		return mdateReceived != null ? mdateReceived.getTime() : mdateSent != null ? mdateSent.getTime() : 0;
	}

	@Override
	public String getName() {
		// The subject serves as the item name, "" when there is none.
		return getSubject();
	}

	/**
	 * Made once when first asked (the message id of a mail read from a server).
	 */
	@Override
	public String getObjectID() {
		if (mstrObjectID == null) {
			mstrObjectID = "Email " + UUID.randomUUID().toString();
		}

		return mstrObjectID;
	}

	/**
	 * @return the received date, null when unknown
	 */
	public Date getReceivedDate() {
		return mdateReceived;
	}

	/**
	 * @return the sent date, null when unknown
	 */
	public Date getSentDate() {
		return mdateSent;
	}

	public String getSubject() {
		return mstrSubject == null ? "" : mstrSubject;
	}

	/**
	 * @return the receiver addresses, comma separated
	 */
	public String getToAddress() {
		return mstrToAddress == null ? "" : mstrToAddress;
	}

	/**
	 * @return true if the mail is only referenced (left on the server) and is compared by its id
	 */
	@Override
	public boolean isWeakReference() {
		return mfWeakReference;
	}

	@Override
	public void setObjectID(final String strObjectID) {
		mstrObjectID = strObjectID;
	}

	/**
	 * @return the mail as an HTML table, its values escaped
	 */
	public String toHTMLString() {
		final StringBuilder html = new StringBuilder("<table class=\"email\">");

		// When a display name exists it is joined as "Name <address>" before escaping, so the
		// angle brackets come out as entities; otherwise only the address is shown.
		html.append("<tr><th>From</th><td>").append(StringUtil.htmlEscape(getFromPersonal().isEmpty() ? getFromAddress() : getFromPersonal() + " <" + getFromAddress() + ">")).append("</td></tr>");
		html.append("<tr><th>To</th><td>").append(StringUtil.htmlEscape(getToAddress())).append("</td></tr>");
		html.append("<tr><th>Subject</th><td>").append(StringUtil.htmlEscape(getSubject())).append("</td></tr>");
		// Date.toString formats the time in the JVM's default time zone.
		html.append("<tr><th>Sent</th><td>").append(mdateSent == null ? "" : StringUtil.htmlEscape(mdateSent.toString())).append("</td></tr>");
		html.append("<tr><th>Received</th><td>").append(mdateReceived == null ? "" : StringUtil.htmlEscape(mdateReceived.toString())).append("</td></tr>");
		html.append("<tr><th>Attachments</th><td>");
		// Attachment names are joined with ", "; an empty list leaves the cell empty.
		for (int i = 0; i < mlstAttachment.size(); i++) {
			html.append(i > 0 ? ", " : "").append(StringUtil.htmlEscape(mlstAttachment.get(i).getName()));
		}
		html.append("</td></tr></table>");

		return html.toString();
	}

	@Override
	public String toString() {
		return "[Email] " + getFromAddress() + " - " + getSubject();
	}

	@Override
	public Element toXML() throws IOException {
		final Element elRoot = StringUtil.getEmptyDocument("lemailData").getDocumentElement();
		final Document doc = elRoot.getOwnerDocument();
		Element el;

		// Calling getObjectID here means serializing assigns a permanent id if none existed.
		elRoot.setAttribute("object-id", getObjectID());
		elRoot.setAttribute("weakReference", String.valueOf(mfWeakReference));
		el = doc.createElement("from");
		el.setAttribute("personal", getFromPersonal());
		el.setTextContent(mstrFromAddress == null ? "" : mstrFromAddress);
		elRoot.appendChild(el);
		el = doc.createElement("to");
		el.setTextContent(mstrToAddress == null ? "" : mstrToAddress);
		elRoot.appendChild(el);
		el = doc.createElement("subject");
		el.setTextContent(getSubject());
		elRoot.appendChild(el);
		// Dates are written only when known, so a fresh instance reading the result keeps them
		// null.
		if (mdateSent != null) {
			el = doc.createElement("sent");
			el.setTextContent(String.valueOf(mdateSent.getTime()));
			elRoot.appendChild(el);
		}
		if (mdateReceived != null) {
			el = doc.createElement("received");
			el.setTextContent(String.valueOf(mdateReceived.getTime()));
			elRoot.appendChild(el);
		}
		for (final Map.Entry<String, String> entry : mmapBody.entrySet()) {
			el = doc.createElement("body");
			el.setAttribute("type", entry.getKey());
			el.setTextContent(entry.getValue());
			elRoot.appendChild(el);
		}
		// The attachments element is written even when the list is empty.
		el = doc.createElement("attachments");
		for (final LEmailAttachment att : mlstAttachment) {
			// Each attachment builds its element in a document of its own; adoptNode moves it into
			// this one, without which appendChild would fail with a wrong-document DOMException.
			el.appendChild(doc.adoptNode(att.toXML()));
		}
		elRoot.appendChild(el);

		return elRoot;
	}
}
