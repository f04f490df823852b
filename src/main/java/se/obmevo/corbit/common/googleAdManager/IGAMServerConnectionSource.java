package se.obmevo.corbit.common.googleAdManager;

import se.obmevo.corbit.common.TransferContainer;
import se.obmevo.core.Connectable;

/**
 * Connectable transfer container that supplies the ad-manager JSON config and the network code
 * used for a connection.
 */
public interface IGAMServerConnectionSource extends Connectable, TransferContainer
{
	public String getGAMConfig();
	public String getGAMNetworkCode();
}
