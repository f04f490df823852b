/*
 * Declares a callback target that supplies a CargoUtil and is told, with an integer status, when a
 * cargo thread finishes.
 */
package se.obmevo.corbit.common.cargo;

public interface ICargoServerDelegate {

	public CargoUtil getCargoUtil();

	public void cargoThreadDone(int iStatus);
}
