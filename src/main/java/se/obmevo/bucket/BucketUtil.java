package se.obmevo.bucket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stores bucket items as XML and reads them back. The element of an item is its
 * {@link IBucketItem#serializeValue()} with the name of its class in the attribute
 * {@value #ATTRIBUTE_CLASS}.
 */
public final class BucketUtil {

	/** The attribute naming the class of a stored item */
	public static final String ATTRIBUTE_CLASS = "bucketItemClass";

	private BucketUtil() {
	}

	/**
	 * @return the first child element, null when there is none
	 */
	static Element firstChildElement(final Element el) {
		for (Node node = el == null ? null : el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				return (Element) node;
			}
		}

		return null;
	}

	/**
	 * @param item the item, may be null
	 * @return the element of the item, null for a null item or one that makes no element
	 * @throws IOException if the item cannot be written
	 */
	public static Element getElement(final IBucketItem item) throws IOException {
		final Element el = item == null ? null : item.serializeValue();

		if (el != null) {
			el.setAttribute(ATTRIBUTE_CLASS, item.getClass().getName());
		}

		return el;
	}

	static Document newDocument() throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (final ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Makes a new item of the class named in the element and fills it from the element.
	 * 
	 * @param el an element made by {@link #getElement(IBucketItem)}, may be null
	 * @return the item, null for a null element
	 * @throws ClassNotFoundException if the element names no class, or one that is not a bucket
	 *             item
	 * @throws InstantiationException if the class has no usable public no-argument constructor
	 * @throws IllegalAccessException if the constructor is not accessible
	 * @throws XPathExpressionException if the element cannot be read
	 */
	public static IBucketItem parse(final Element el) throws InstantiationException, IllegalAccessException, ClassNotFoundException, XPathExpressionException {
		if (el == null) {
			return null;
		}

		final String strClass = el.getAttribute(ATTRIBUTE_CLASS);

		if (strClass.isEmpty()) {
			throw new ClassNotFoundException("No bucket item class in element " + el.getTagName());
		}

		Class<?> cls;

		try {
			cls = Class.forName(strClass, false, BucketUtil.class.getClassLoader());
		}
		catch (final ClassNotFoundException e) {
			// a class of the caller's own, e.g. loaded by a server's plug-in loader
			if (Thread.currentThread().getContextClassLoader() == null) {
				throw e;
			}
			cls = Class.forName(strClass, false, Thread.currentThread().getContextClassLoader());
		}

		if (!IBucketItem.class.isAssignableFrom(cls)) {
			throw new ClassNotFoundException(strClass + " is not a bucket item");
		}

		final IBucketItem item;

		try {
			item = (IBucketItem) cls.getConstructor().newInstance();
		}
		catch (final NoSuchMethodException | InvocationTargetException e) {
			final InstantiationException eT = new InstantiationException("Could not create " + strClass);

			eT.initCause(e);
			throw eT;
		}
		item.deserializeValue(el);

		return item;
	}
}
