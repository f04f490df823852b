/*
 * Adds no properties to the shared task model.
 */
package se.obmevo.corbit.common.cargo;

/**
 * no properties
 */
public class CargoTaskForceUpdateModel extends CargoTaskGeneralModel {

	private static final long serialVersionUID = 1L;

}
