/*
 * Describes one XMP edit, namely the namespace, the property, the value and how to apply it,
 * stored as string model properties of an AVersionModel.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

public class XMPInsertModel extends AVersionModel
{
	private static final long serialVersionUID = 1L;

	/** Fields */
	public static final String P_XMP_NS = "namespace";
	public static final String P_XMP_PROPERTY = "property";
	public static final String P_VALUE = "value";
	public static final String P_EDIT_OPTION = "editOption";

	/**
	 * CTor
	 */
	public XMPInsertModel()
	{
		// NOP
	}

	/**
	 * CTor
	 */
	public XMPInsertModel(final String strXMPNamespace, final String strXMPProperty, final String strValue, final XMPEditOption edit)
	{
		// Goes through the setters, so this form stores exactly what they would, including REPLACE
		// for a null option.
		this();
		setXMPNamespace(strXMPNamespace);
		setXMPProperty(strXMPProperty);
		setValue(strValue);
		setEditOption(edit);
	}

	/**
	 * Getting edit option
	 */
	public XMPEditOption getEditOption()
	{
		// The option is stored as its string value and parsed back on each read; an unset option
		// falls back to REPLACE.
		return XMPEditOption.parse(getModelProperty(P_EDIT_OPTION, XMPEditOption.REPLACE.getValue()));
	}

	/**
	 * Getting value
	 */
	public String getValue()
	{
		return getModelProperty(P_VALUE, "");
	}

	/**
	 * Getting namespace
	 */
	public String getXMPNamespace()
	{
		return getModelProperty(P_XMP_NS, "");
	}

	/**
	 * Getting property
	 */
	public String getXMPProperty()
	{
		return getModelProperty(P_XMP_PROPERTY, "");
	}

	/**
	 * Setting edit mode
	 */
	public void setEditOption(final XMPEditOption option)
	{
		// A null option is stored as REPLACE.
		setModelProperty(P_EDIT_OPTION, option == null ? XMPEditOption.REPLACE.getValue() : option.getValue(), false);
	}

	/**
	 * Setting value
	 */
	public void setValue(final String str)
	{
		setModelProperty(P_VALUE, str, false);
	}

	/**
	 * Setting namespace
	 */
	public void setXMPNamespace(final String strNS)
	{
		setModelProperty(P_XMP_NS, strNS, false);
	}

	/**
	 * Setting property
	 */
	public void setXMPProperty(final String str)
	{
		setModelProperty(P_XMP_PROPERTY, str, false);
	}
}
