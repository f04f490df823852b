/*
 * Holds one schedule restriction as model properties: an ID and an XML value. The ID is created on
 * first read as a random UUID and stored, so later reads return the same one. The value is kept as
 * formatted XML text and parsed back to a root Element on each getValue call.
 * checkModelPropertiesImpl moves data from the older "value" key, keeping an existing P_VALUE_XML
 * value.
 */
package se.obmevo.corbit.common;

import java.io.IOException;
import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.core.APropertyModel;
import se.obmevo.util.StringUtil;

public class SchedulePartWhenRestrictionModel extends APropertyModel {
	private static final long serialVersionUID = 1L;
	
	public static final String P_RESTRICTION_ID = "restrictionID";
	public static final String P_VALUE_XML = "xml-value";

	@Override
	protected void checkModelPropertiesImpl() {
		String strOld = null;
		
		super.checkModelPropertiesImpl();
		
		//transfer obsolete xml property
		strOld = getModelProperty("value", "");
		if (strOld!=null && strOld.length()>0) {
			if (getModelProperty(P_VALUE_XML, "").isEmpty()) {
				setModelProperty(P_VALUE_XML, strOld, false);
			}
			this.removeModelProperty("value");
		}
		strOld = null;
	}
	
	public String getRestrictionID() {
		String strUID = getModelProperty(P_RESTRICTION_ID, "");
		if (strUID.isEmpty()) {
			strUID = UUID.randomUUID().toString();
			setRestrictionID(strUID);
		}
		
		return strUID;
	}
	
	/**
	 * Returns null when the stored text cannot be parsed.
	 */
	public Element getValue() {
		try {
			return StringUtil.getXMLRootElement(getModelProperty(P_VALUE_XML, ""));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void setRestrictionID(String strID) {
		setModelProperty(P_RESTRICTION_ID, strID, false);
	}
	
	/**
	 * On a formatting error the stored value stays unchanged.
	 */
	public void setValue(Element elValue) {
		try {
			setModelProperty(P_VALUE_XML, StringUtil.formatXML(elValue), false);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
}
