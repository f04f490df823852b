/*
 * Enum of the policies for activating a line item, each keyed by a string; parse maps a stored
 * string back to its constant.
 */
package se.obmevo.corbit.common.googleAdManager;

public enum GAMLineItemActivateType 
{
	ACTIVATE_IF_ALL_CREATIVES_EXISTS	("ifAllCreativesExists"),
	ALWAYS_ACTIVATE						("always"),
	DO_NOT_CHANGE						("doNotChange");
	
	private String mstrValue;
	
	public static GAMLineItemActivateType parse(String strValue)
	{
		for (GAMLineItemActivateType type : values()) 
		{
	    	if (type.getValue().equals(strValue))
	    	{
	    		return type;
	    	}
	    }
		// Unknown or null input falls back to DO_NOT_CHANGE, so an unset property always parses to
		// the no-change policy.
		return DO_NOT_CHANGE;
	}
	
	private GAMLineItemActivateType(String str)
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
