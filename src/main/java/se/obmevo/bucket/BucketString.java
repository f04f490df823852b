/*
 * Wraps a text value as a bucket item. The value is never null, identity and hashing depend only
 * on the text, and the UID is created on first request or read from XML. copy keeps the text but
 * not the UID.
 */
package se.obmevo.bucket;

import java.io.IOException;
import java.util.UUID;

import org.w3c.dom.Element;

import se.obmevo.util.StringUtil;

/**
 * A text value in a bucket. {@link #toString()} is the value itself; two bucket strings are equal
 * when their values are.
 */
public class BucketString implements IBucketItem {

	private static final long serialVersionUID = 1L;

	private String mstrValue;
	private String mstrUID;

	/**
	 * For {@link BucketUtil#parse}
	 */
	public BucketString() {
		// BucketUtil.parse needs this public no-argument constructor. It starts with "" so the
		// value is never null.
		this("");
	}

	public BucketString(final String strValue) {
		mstrValue = strValue == null ? "" : strValue;
	}

	@Override
	public BucketString copy() {
		return new BucketString(mstrValue);
	}

	@Override
	public void deserializeValue(final Element elXML) {
		final String strUID = elXML.getAttribute("uid");

		if (!strUID.isEmpty()) {
			mstrUID = strUID;
		}
		// getTextContent gives "" for an empty element, so the value stays non-null after reading.
		mstrValue = elXML.getTextContent();
	}

	@Override
	public boolean equals(final Object o) {
		// Compares values only. Two strings with different UIDs but the same text are equal, which
		// agrees with hashCode.
		return o instanceof BucketString && ((BucketString) o).mstrValue.equals(mstrValue);
	}

	@Override
	public String getBucketUID() {
		if (mstrUID == null) {
			mstrUID = UUID.randomUUID().toString();
		}

		return mstrUID;
	}

	@Override
	public int hashCode() {
		return mstrValue.hashCode();
	}

	@Override
	public Element serializeValue() throws IOException {
		final Element elRoot = StringUtil.getEmptyDocument("bucketString").getDocumentElement();

		elRoot.setAttribute("uid", getBucketUID());
		// The value is stored as the element text, and deserializeValue reads it back with
		// getTextContent.
		elRoot.setTextContent(mstrValue);

		return elRoot;
	}

	@Override
	public String toString() {
		return mstrValue;
	}
}
