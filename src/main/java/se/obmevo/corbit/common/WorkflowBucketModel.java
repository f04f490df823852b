/*
 * A key and value pair in which the value, a bucket item, is stored as formatted XML text in a
 * model property. The item is converted to XML on write and rebuilt from that text on every read.
 */
package se.obmevo.corbit.common;

import java.io.IOException;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

import se.obmevo.bucket.BucketUtil;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.core.APropertyModel;
import se.obmevo.util.StringUtil;

public class WorkflowBucketModel extends APropertyModel {

	private static final long serialVersionUID = 1L;
	public static final String P_KEY= "key";
	public static final String P_VALUE= "xml-value";

	public WorkflowBucketModel() {
		super();
	}
	public WorkflowBucketModel(String strKey, IBucketItem value) {
		this();
		setKey(strKey);
		setValue(value);
	}
	public String getKey() {
		return getModelProperty(P_KEY, "");
	}
	public IBucketItem getValue() {
		// An unset or empty property yields null. A parse failure prints the stack trace and also
		// yields null.
		String str = getModelProperty(P_VALUE, "");
		IBucketItem value = null;
		if (str != null && str.length() > 0) {
			try {
				value = BucketUtil.parse(StringUtil.getXMLRootElement(str));
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException | IOException
					| XPathExpressionException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		str = null;
		return value;
	}
	public void setKey(String str) {
		setModelProperty(P_KEY, str, false);
	}
	public void setValue(IBucketItem value) {
		try {
			// When no element is produced, the stored property is left unchanged. A conversion
			// failure prints the stack trace and likewise keeps the old value.
			Element elT = BucketUtil.getElement(value);
			if (elT != null) {
				setModelProperty(P_VALUE, value == null ? null : StringUtil.formatXML(elT), false);
			}
		} catch (TransformerException | IOException e) {
			e.printStackTrace();
		}
	}

}
