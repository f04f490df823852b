/*
 * Enum of creative types, each keyed by a string value; parse maps a stored string back to its
 * constant.
 */
package se.obmevo.corbit.common.googleAdManager;

public enum GAMCreativeType 
{
	IMAGE("image"),
	NONE("");
	
	private String mstrValue;
	
	public static GAMCreativeType parse(String strValue)
	{
		for (GAMCreativeType type : values()) 
		{
	    	if (type.getValue().equals(strValue))
	    	{
	    		return type;
	    	}
	    }
		// Unknown or null input falls back to NONE instead of throwing.
		return NONE;
	}
	
	private GAMCreativeType(String str)
	{	
		mstrValue = str;
	}
	
	public String getValue() 
	{
		return mstrValue;
	}
	
	@Override
	public String toString()
	{
		return getValue();
	}
}
