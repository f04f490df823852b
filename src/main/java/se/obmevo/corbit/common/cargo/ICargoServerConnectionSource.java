/*
 * Declares the values a cargo server connection needs, with scheme, address and port kept
 * separate; CargoServerModel derives scheme and address from its single host property.
 */
package se.obmevo.corbit.common.cargo;

import se.obmevo.corbit.common.TransferContainer;
import se.obmevo.core.Connectable;

public interface ICargoServerConnectionSource extends Connectable, TransferContainer {

	public String getCargoPassword();

	public String getCargoPath();

	public String getCargoScheme();

	public String getCargoServerAddress();

	public int getCargoServerPort();

	public String getCargoUser();
}
