package se.obmevo;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

/**
 * A unit of work that a source detects and a handler carries: a file, an FTP file, an e-mail, an
 * attachment, a timer tick or an asset. It has an identity and an XML form whose root tag tells
 * its kind.
 */
public interface IItemWrapper extends Serializable {

	/**
	 * Reads the state back from the element that {@link #toXML()} made.
	 * 
	 * @param elRoot the root element
	 * @throws XPathExpressionException if the element cannot be read
	 */
	public void fromXML(Element elRoot) throws XPathExpressionException;

	/**
	 * @return the time of the last change in milliseconds, 0 when unknown
	 */
	public long getLastModified();

	/**
	 * @return the display name of the item
	 */
	public String getName();

	/**
	 * @return the identity of the item, kept across its XML form
	 */
	public String getObjectID();

	/**
	 * @return true if the handler only holds a reference to the item (compared by identity, not by
	 *         modification time)
	 */
	public boolean isWeakReference();

	/**
	 * @param strObjectID the identity of the item
	 */
	public void setObjectID(String strObjectID);

	/**
	 * @return the XML form of the item, a root element of its own document
	 * @throws IOException if the item cannot be written
	 */
	public Element toXML() throws IOException;
}
