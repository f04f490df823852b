/*
 * Abstract transfer model for an ad-manager server resource that holds its JSON config, network
 * code, database id and deleted flag as string properties. Layout edits reach it through
 * applyTransferChange, which routes them by input key to the setters. The connection string and
 * the connection-property keys come from the same network code and config, and the HTML view masks
 * the config.
 */
package se.obmevo.corbit.common.googleAdManager;

import java.util.Arrays;

import se.obmevo.corbit.common.AGeneralTransferModel;
import se.obmevo.corbit.common.ICorbitCommonResource;
import se.obmevo.corbit.common.IDatabaseModel;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.LayoutTextAreaModel;
import se.obmevo.core.layout.LayoutTextFieldModel;

public abstract class GAMServerModel extends AGeneralTransferModel
	implements IDatabaseModel, IGAMServerConnectionSource, ICorbitCommonResource
{
	// Serial version UID
	private static final long serialVersionUID = 1L;
	
	public static final String P_CONFIG 			= "config";
	public static final String P_DATABASE_DELETED 	= "databaseDeleted";
	public static final String P_DATABASE_ID 		= "databaseID";
	public static final String P_NETWORK_CODE		= "networkCode";
	public static final String INPUT_KEY_CONFIG 	= "GAMServer.config";
	public static final String INPUT_KEY_NETWORK_CODE = "GAMServer.networkCode";

	
	
	public GAMServerModel()
	{
		super();
	}

	@Override
	public void applyTransferChange(ILayoutComponent<? extends ILayoutComponentModel> cmp)
	{
		super.applyTransferChange(cmp);		
		
		// Other input keys are handled only by the superclass call above. The casts assume that
		// the config input is a text area and the network-code input is a text field; any other
		// component type throws ClassCastException.
		switch (cmp.getLayoutModel().getInputReferenceUID())
		{
		case INPUT_KEY_CONFIG:
			setGAMConfig(((LayoutTextAreaModel) cmp.getLayoutModel()).getText());			
			break;
		case INPUT_KEY_NETWORK_CODE:
			setGAMNetworkCode(((LayoutTextFieldModel) cmp.getLayoutModel()).getText());			
			break;
		}
	}
	
	public boolean canTestConnectionWithoutData()
	{
		return true;
	}

	@Override
	protected String getConnectionString()
	{
		// Example: id 7, network code 123 and config {} give "7123-{}", since no separator is put
		// between id and network code.
		return getDatabaseID() + getGAMNetworkCode() + "-" + getGAMConfig();
	}

	@Override
	public int getDatabaseID()
	{	
		// An unset id defaults to -1, and a non-numeric stored value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(getModelProperty(P_DATABASE_ID, "-1"));
	}

	@Override
	public String getGAMConfig()
	{
		return getModelProperty(P_CONFIG, "");
	}

	@Override
	public String getGAMNetworkCode()
	{
		return getModelProperty(P_NETWORK_CODE, "");
	}

	@Override
	public String getResourceType()
	{
		return "Google Ad Manager Server";
	}
	
	@Override
	protected String getValueForHTML(String strKey)
	{
		if (P_CONFIG.equals(strKey))
		{
			return "*** JSON CONFIG ***";
		}
		return super.getValueForHTML(strKey);
	}
	
	@Override
	protected boolean isConnectionPropertyKey(String strKey)
	{
		return Arrays.asList(new String[] {P_NETWORK_CODE, P_CONFIG}).contains(strKey);
	}

	@Override
	public boolean isDatabaseDeleted()
	{
		// Only the exact string "true" counts as deleted; anything else, including an unset value,
		// reads as false.
		return "true".equals(getModelProperty(P_DATABASE_DELETED, "false"));
	}

	@Override
	public void setDatabaseDeleted(boolean fDeleted)
	{
		setModelProperty(P_DATABASE_DELETED, fDeleted ? "true" : "false", false);
	}

	@Override
	public void setDatabaseID(int iID)
	{
		// Negative ids are passed as null rather than stored as a number.
		setModelProperty(P_DATABASE_ID, iID < 0 ? null : iID + "", false);
	}

	public void setGAMConfig(String strConfig)
	{
		setModelProperty(P_CONFIG, strConfig, false);
	}

	public void setGAMNetworkCode(String strNetworkCode)
	{
		setModelProperty(P_NETWORK_CODE, strNetworkCode, false);
	}

}
