/*
 * Enum of supported task kinds, each keyed by a string value; parse maps a stored string back to
 * its constant, and toString returns that string.
 */
package se.obmevo.corbit.common.googleAdManager;

public enum GAMTask 
{
	ADD_CREATIVE_TO_LINE_ITEM	("add-creative-to-line-item"),
	NONE						("");
	
	private String mstrValue;
	
	public static GAMTask parse(String strValue)
	{
		for (GAMTask type : values()) 
		{
	    	if (type.getValue().equals(strValue))
	    	{
	    		return type;
	    	}
	    }
		// Unknown or null input yields NONE.
		return NONE;
	}
	
	private GAMTask(String str)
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
