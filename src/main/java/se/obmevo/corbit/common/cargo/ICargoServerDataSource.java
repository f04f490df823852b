/*
 * Declares an object that carries a cargo server property model, a string identifier for the
 * server, and a task setup held as a DOM element; the last two can also be set.
 */
package se.obmevo.corbit.common.cargo;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.TransferContainer;

public interface ICargoServerDataSource extends TransferContainer {

	/**
	 * @return The property model for the cargo server
	 */
	public CargoServerModel cargoServerProperty();

	public String getCargoServerVCID();

	public Element getCargoTaskSetup();

	public void setCargoServerVCID(String strVCID);

	public void setCargoTaskSetup(Element elSetup);
}
