/*
 * Base transfer model for ad-manager tasks; it holds the line-item id as a string property that
 * reads back as empty when unset.
 */
package se.obmevo.corbit.common.googleAdManager;

import se.obmevo.corbit.common.AGeneralTransferModel;

public class GAMTaskGeneralModel extends AGeneralTransferModel
{
	// Serial version UID
	private static final long serialVersionUID = 1L;
	
	private static final String P_LINE_ITEM_ID = "lineItemID";

	public GAMTaskGeneralModel()
	{
		super();
	}
	
	public String getLineItemID()
	{
		return getModelProperty(P_LINE_ITEM_ID, "");
	}

	public void setLineItemID(String strValue)
	{
		setModelProperty(P_LINE_ITEM_ID, strValue, false);
	}
}
