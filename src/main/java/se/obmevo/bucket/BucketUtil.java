/*
 * Stores any bucket item as XML and rebuilds it by reflection. getElement stamps the item's
 * element with its class name, and parse creates that class through its public no-argument
 * constructor and calls deserializeValue. Example: BucketString "abc" is written as a bucketString
 * element with uid and class attributes and text abc, and parse gives an equal BucketString back.
 */
package se.obmevo.bucket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

/**
 * Stores bucket items as XML and reads them back. The element of an item is its
 * {@link IBucketItem#serializeValue()} with the name of its class in the attribute
 * {@value #ATTRIBUTE_CLASS}.
 */
public final class BucketUtil {

	/** The attribute naming the class of a stored item */
	private static final String ATTRIBUTE_CLASS = "bucketItemClass";

	/**
	 * Private: the class only offers static methods.
	 */
	private BucketUtil() {
	}

	/**
	 * @param item the item, may be null
	 * @return the element of the item, null for a null item or one that makes no element
	 * @throws IOException if the item cannot be written
	 */
	public static Element getElement(final IBucketItem item) throws IOException {
		final Element el = item == null ? null : item.serializeValue();

		if (el != null) {
			// The attribute is added after serializeValue, so items never have to write it
			// themselves.
			el.setAttribute(ATTRIBUTE_CLASS, item.getClass().getName());
		}

		return el;
	}

	/**
	 * Makes a new item of the class named in the element and fills it from the element.
	 * 
	 * @param el an element made by {@link #getElement(IBucketItem)}, may be null
	 * @return the item, null for a null element
	 * @throws ClassNotFoundException if the element names no known class
	 * @throws InstantiationException if the class has no usable public no-argument constructor
	 * @throws IllegalAccessException if the constructor is not accessible
	 * @throws XPathExpressionException if the element cannot be read
	 */
	public static IBucketItem parse(final Element el) throws InstantiationException, IllegalAccessException, ClassNotFoundException, XPathExpressionException {
		if (el == null) {
			return null;
		}

		final String strClass = el.getAttribute(ATTRIBUTE_CLASS);
		final IBucketItem item;

		try {
			// getConstructor finds only public constructors, which is why IBucketItem asks for a
			// public no-argument one.
			item = (IBucketItem) Class.forName(strClass).getConstructor().newInstance();
		}
		catch (final NoSuchMethodException | InvocationTargetException e) {
			// Turns the reflection failures into the InstantiationException callers already
			// handle, with the original cause attached.
			final InstantiationException eT = new InstantiationException("Could not create " + strClass);

			eT.initCause(e);
			throw eT;
		}
		// The new instance is filled from the same element that carries the class attribute.
		item.deserializeValue(el);

		return item;
	}
}
