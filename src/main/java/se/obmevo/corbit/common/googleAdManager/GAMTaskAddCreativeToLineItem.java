/*
 * Task model for attaching a creative to a line item. To the inherited line-item id it adds the
 * creative type, an XML creative-type setup, preview URL parts and an activation policy, all
 * stored as string properties. Enum fields are stored by their string value and parsed back with
 * fallbacks. The setup element is serialized to XML on write and parsed into a root element on
 * read.
 */
package se.obmevo.corbit.common.googleAdManager;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.util.StringUtil;

public class GAMTaskAddCreativeToLineItem extends GAMTaskGeneralModel
	implements IGAMCreativeTypeDataSource
{
	// Serial version UID
	private static final long serialVersionUID = 1L;
	
	public static final String P_CREATIVE_TYPE						= "creativeType";
	public static final String P_CREATIVE_TYPE_SETUP_XML			= "xml-creativeTypeSetup";
	public static final String P_PREVIEW_URL_SITE					= "previewURLSite";
	public static final String P_PREVIEW_URL_BUCKET_KEY				= "previewURLBucketKey";

	
	public static final String P_ACTIVATE_TYPE						= "activateType";
	
	public GAMTaskAddCreativeToLineItem()
	{
		super();
	}

	/**
	 * Empty and without a super call, so layout edits never change this model through this method.
	 */
	@Override
	public void applyTransferChange(ILayoutComponent<? extends ILayoutComponentModel> cmp)
	{
	}
	
	public GAMLineItemActivateType getActivateType()
	{
		return GAMLineItemActivateType.parse(getModelProperty(P_ACTIVATE_TYPE, GAMLineItemActivateType.DO_NOT_CHANGE.getValue()));
	}
	
	@Override
	public Element getCreativeTypeSetup()
	{
		try 
		{
			// An IOException while parsing the stored XML yields null, so callers must handle a
			// null element.
			return StringUtil.getXMLRootElement(getModelProperty(P_CREATIVE_TYPE_SETUP_XML, ""));
		}
		catch (IOException e) 
		{
			return null;
		}
	}

	public GAMCreativeType getCreativeType()
	{
		return GAMCreativeType.parse(getModelProperty(P_CREATIVE_TYPE, GAMCreativeType.NONE.getValue()));
	}

	public String getPreviewURLBucketKey()
	{
		return getModelProperty(P_PREVIEW_URL_BUCKET_KEY, "");
	}

	public String getPreviewURLSite()
	{
		return getModelProperty(P_PREVIEW_URL_SITE, "");
	}
	

	public void setActivateType(GAMLineItemActivateType type)
	{
		// A null type is stored as the DO_NOT_CHANGE value.
		setModelProperty(P_ACTIVATE_TYPE, type == null ? GAMLineItemActivateType.DO_NOT_CHANGE.getValue() : type.getValue(), false);		
	}

	@Override
	public void setCreativeTypeSetup(Element el)
	{
		try
		{
			// A TransformerException from serializing the element is caught here, so this setter
			// throws no checked exception and gives the caller no signal.
			setModelProperty(P_CREATIVE_TYPE_SETUP_XML, el, false);
		}
		catch (TransformerException e)
		{
		}
	}

	public void setCreativeType(GAMCreativeType type)
	{
		// A null type is stored as the NONE value.
		setModelProperty(P_CREATIVE_TYPE, type == null ? GAMCreativeType.NONE.getValue() : type.getValue(), false);		
	}

	public void setPreviewURLBucketKey(String strKey)
	{
		setModelProperty(P_PREVIEW_URL_BUCKET_KEY, strKey, false);		
	}

	public void setPreviewURLSite(String strKey)
	{
		setModelProperty(P_PREVIEW_URL_SITE, strKey, false);		
	}
}
