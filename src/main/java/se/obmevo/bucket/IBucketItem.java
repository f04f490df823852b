package se.obmevo.bucket;

import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * A value that can be kept in a bucket (a handler's, a workflow's) and stored as XML through
 * {@link BucketUtil}. An implementation needs a public no-argument constructor.
 */
public interface IBucketItem extends Serializable {

	/**
	 * @return a deep copy with its own UID
	 */
	public IBucketItem copy();

	/**
	 * Refills a fresh instance from the element that {@link #serializeValue()} made.
	 * 
	 * @param elXML the element
	 */
	public void deserializeValue(Element elXML);

	/**
	 * @return the unique id of the item, made when first asked
	 */
	public String getBucketUID();

	/**
	 * @return the value as a self-contained element
	 * @throws IOException if the value cannot be written
	 */
	public Element serializeValue() throws IOException;
}
