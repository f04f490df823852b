/*
 * Transfer model that holds the settings of an image creative as string properties in the
 * inherited property store. Each getter reads its key with a default, and each setter writes it
 * back with false as the third argument. Density and destination type are stored as their API
 * string values and turned back into enum constants with fromValue.
 */
package se.obmevo.corbit.common.googleAdManager;

import com.google.api.ads.admanager.axis.v202111.DestinationUrlType;
import com.google.api.ads.admanager.axis.v202111.ImageDensity;

public class GAMCreativeTypeImageModel extends GAMCreativeTypeGeneralModel
{
	// Serial version UID
	private static final long serialVersionUID = 1L;
	
	private static final String P_CREATIVE_NAME		= "creativeName";
	private static final String P_AD_UNIT_WIDTH		= "adUnitWidth";
	private static final String P_AD_UNIT_HEIGHT	= "adUnitHeight";
	private static final String P_IMAGE_DENSITY		= "imageDensity";
	private static final String P_REMOTE_IMAGE		= "remoteImage";
	private static final String P_DESTINATION_TYPE	= "destinationType";
	private static final String P_DESTINATION_URL	= "destinationURL";
	
	public GAMCreativeTypeImageModel()
	{
		super();
	}
	
	/**
	 * Width and height are kept as plain strings, and no numeric check is done here.
	 */
	public String getAdUnitHeight()
	{
		return getModelProperty(P_AD_UNIT_HEIGHT, "");
	}
	
	public String getAdUnitWidth()
	{
		return getModelProperty(P_AD_UNIT_WIDTH, "");
	}
	
	public String getCreativeName()
	{
		return getModelProperty(P_CREATIVE_NAME, "");
	}
	
	public DestinationUrlType getDestinationType()
	{
		// An unset destination type reads back as DestinationUrlType.NONE.
		return DestinationUrlType.fromValue(getModelProperty(P_DESTINATION_TYPE, DestinationUrlType.NONE.getValue()));
	}
	
	public String getDestinationURL()
	{
		return getModelProperty(P_DESTINATION_URL, "");
	}

	public ImageDensity getImageDensity()
	{
		// An unset density reads back as ONE_TO_ONE.
		return ImageDensity.fromValue(getModelProperty(P_IMAGE_DENSITY, ImageDensity.ONE_TO_ONE.getValue()));
	}
	
	
	public String getRemoteImage()
	{
		return getModelProperty(P_REMOTE_IMAGE, "");
	}
		
	public void setAdUnitHeight(String strValue)
	{
		setModelProperty(P_AD_UNIT_HEIGHT, strValue, false);
	}
	
	public void setAdUnitWidth(String strValue)
	{
		setModelProperty(P_AD_UNIT_WIDTH, strValue, false);
	}
	
	public void setCreativeName(String strValue)
	{
		setModelProperty(P_CREATIVE_NAME, strValue, false);
	}
	
	public void setDestinationType(DestinationUrlType type)
	{
		// A null type throws NullPointerException because getValue is called on it, unlike the
		// null-tolerant enum setters of the task model.
		setModelProperty(P_DESTINATION_TYPE, type.getValue(), false);
	}
	
	public void setDestinationURL(String strValue)
	{
		setModelProperty(P_DESTINATION_URL, strValue, false);
	}
	
	public void setImageDensity(ImageDensity density)
	{
		setModelProperty(P_IMAGE_DENSITY, density.getValue(), false);
	}
	
	public void setRemoteImage(String strValue)
	{
		setModelProperty(P_REMOTE_IMAGE, strValue, false);
	}
}
