/*
 * Empty transfer-model base for creative-type settings, extended by the image creative model.
 */
package se.obmevo.corbit.common.googleAdManager;

import se.obmevo.corbit.common.AGeneralTransferModel;

public class GAMCreativeTypeGeneralModel extends AGeneralTransferModel
{
	// Serial version UID
	private static final long serialVersionUID = 1L;
	
	public GAMCreativeTypeGeneralModel()
	{
		super();
	}
}
