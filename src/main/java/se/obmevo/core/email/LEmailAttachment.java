/*
 * Describes one e-mail attachment by an object id, a display name and a local file path, and
 * converts itself to and from an EmailAttachment XML element. fromXML fills the three fields and
 * toXML writes them back. The name and the modification time fall back on the local file when the
 * stored values are empty. The id is made lazily on first request, so the id that toXML writes
 * stays the same on later calls.
 */
package se.obmevo.core.email;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.w3c.dom.Element;

import se.obmevo.util.StringUtil;

/**
 * An attachment of an e-mail, kept as a local file. Its XML form:
 * <code>&lt;EmailAttachment object-id=".." name="a.pdf"&gt;local path&lt;/EmailAttachment&gt;</code>.
 */
public class LEmailAttachment implements se.obmevo.IItemWrapper {

	private static final long serialVersionUID = 1L;

	private String mstrObjectID;
	private String mstrName;
	private String mstrLocalFilePath;

	public LEmailAttachment() {
		// for ItemWrapperUtil
	}

	@Override
	public void fromXML(final Element elRoot) {
		// A missing or empty object-id attribute is stored as null, so getObjectID later makes a
		// fresh random id.
		mstrObjectID = elRoot.getAttribute("object-id").isEmpty() ? null : elRoot.getAttribute("object-id");
		mstrName = elRoot.getAttribute("name");
		// Trimmed so whitespace around the path in indented XML does not become part of it; a
		// missing text gives an empty path, which getLocalFilePath rejects.
		mstrLocalFilePath = elRoot.getTextContent().trim();
	}

	/**
	 * @return the change time of the local file, 0 when there is none
	 */
	@Override
	public long getLastModified() {
		// File.lastModified itself yields 0 when the file does not exist, so a path to a deleted
		// file also gives 0.
		return mstrLocalFilePath == null || mstrLocalFilePath.isEmpty() ? 0 : new File(mstrLocalFilePath).lastModified();
	}

	/**
	 * @return the path of the local copy of the attachment
	 * @throws IOException if there is no local copy
	 */
	public String getLocalFilePath() throws IOException {
		if (mstrLocalFilePath == null || mstrLocalFilePath.isEmpty()) {
			throw new IOException("No local file for attachment " + getName());
		}

		return mstrLocalFilePath;
	}

	/**
	 * @return the file name of the attachment
	 */
	@Override
	public String getName() {
		// Example: an empty name with path "/tmp/x/a.pdf" gives "a.pdf"; with both name and path
		// null the result is "".
		if ((mstrName == null || mstrName.isEmpty()) && mstrLocalFilePath != null) {
			return new File(mstrLocalFilePath).getName();
		}

		return mstrName == null ? "" : mstrName;
	}

	@Override
	public String getObjectID() {
		if (mstrObjectID == null) {
			// Stored once made, so repeated calls and the id written by toXML agree.
			mstrObjectID = "Attachment " + UUID.randomUUID().toString();
		}

		return mstrObjectID;
	}

	@Override
	public boolean isWeakReference() {
		return false;
	}

	@Override
	public void setObjectID(final String strObjectID) {
		mstrObjectID = strObjectID;
	}

	@Override
	public String toString() {
		return "[Attachment] " + getName();
	}

	@Override
	public Element toXML() throws IOException {
		final Element elRoot = StringUtil.getEmptyDocument("EmailAttachment").getDocumentElement();

		// Writing forces an id to exist, and the name written is the derived one, so a fallback
		// name becomes the stored name after a round trip.
		elRoot.setAttribute("object-id", getObjectID());
		elRoot.setAttribute("name", getName());
		elRoot.setTextContent(mstrLocalFilePath == null ? "" : mstrLocalFilePath);

		return elRoot;
	}
}
