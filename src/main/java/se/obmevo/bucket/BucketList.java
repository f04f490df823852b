/*
 * Stores a list of bucket items as one bucket item. serializeValue wraps each item's element from
 * BucketUtil.getElement in a listItem tag, and deserializeValue rebuilds items from them with
 * BucketUtil.parse. The list's UID is created on first request and kept across XML. A copy gets a
 * new one.
 */
package se.obmevo.bucket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.obmevo.util.StringUtil;

/**
 * An ordered list of bucket items that is itself a bucket item; its items are stored through
 * {@link BucketUtil}.
 * 
 * @param <T> the kind of items
 */
public class BucketList<T extends IBucketItem> extends ArrayList<T> implements IBucketListItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until getBucketUID or deserializeValue sets it. A copy starts with null, so it gets its
	 * own UID.
	 */
	private String mstrUID;

	/**
	 * @return a list of copies of the items
	 */
	@SuppressWarnings("unchecked")
	@Override
	public BucketList<T> copy() {
		final BucketList<T> lst = new BucketList<>();

		for (final T item : this) {
			// Deep copy: each item is copied and null entries stay null. On write, though,
			// serializeValue drops null items.
			lst.add(item == null ? null : (T) item.copy());
		}

		return lst;
	}

	/**
	 * Items that cannot be read are logged and left out.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void deserializeValue(final Element elXML) {
		final String strUID = elXML.getAttribute("uid");

		// getAttribute returns "" when the attribute is missing, so an element without a uid
		// leaves the current UID, or lets a new one be made later.
		if (!strUID.isEmpty()) {
			mstrUID = strUID;
		}
		// Clears first so the list is replaced by the XML, not appended to.
		clear();
		for (Node node = elXML.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && "listItem".equals(node.getNodeName())) {
				try {
					// The first child element of each listItem holds the stored item.
					add((T) BucketUtil.parse((Element) StringUtil.getXPathResult(node, "./*[1]", null, XPathConstants.NODE)));
				}
				catch (final Exception e) {
					// A failed item is logged and skipped, so the other items still load in their
					// order.
					Logger.getLogger(BucketList.class.getName()).log(Level.SEVERE, "Could not read bucket list item", e);
				}
			}
		}
	}

	@Override
	public String getBucketUID() {
		if (mstrUID == null) {
			mstrUID = UUID.randomUUID().toString();
		}

		return mstrUID;
	}

	@Override
	public Element serializeValue() throws IOException {
		final Element elRoot = StringUtil.getEmptyDocument("bucketList").getDocumentElement();
		final Document doc = elRoot.getOwnerDocument();
		Element elItem;
		Element elValue;

		// Asking for the UID here creates it if needed, so the XML always carries one.
		elRoot.setAttribute("uid", getBucketUID());
		for (final T item : this) {
			elValue = BucketUtil.getElement(item);
			// A null element, from a null item or one that makes none, is skipped, so no empty
			// listItem is written.
			if (elValue != null) {
				elItem = doc.createElement("listItem");
				// adoptNode moves the item's element from its own document into this one.
				// Appending it without adoption would fail.
				elItem.appendChild(doc.adoptNode(elValue));
				elRoot.appendChild(elItem);
			}
		}

		return elRoot;
	}
}
