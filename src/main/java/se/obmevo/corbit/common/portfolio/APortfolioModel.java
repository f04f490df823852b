package se.obmevo.corbit.common.portfolio;

import se.obmevo.core.APropertyModel;

/**
 * Base class for all portfolio related classes.
 * 
 */
public class APortfolioModel extends APropertyModel {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// STATIC VARIABLE
	////////////////////////////////////////////////////////////////////////////////////////////////
	private static final long serialVersionUID = 1L;

	private static final String P_ID = "parameter-id";



	////////////////////////////////////////////////////////////////////////////////////////////////
	// MEMBER METHOD
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor following standard pattern.
	 */
	public APortfolioModel() {
		super();
		registeredProperties().add(P_ID);
	}

	/**
	 * Gets the ID of this object in the portfolio
	 * 
	 * @return id or empty if not set
	 */
	public String getID()
	{
		// Returns "" rather than null when unset, so PortfolioAssetModel.equals can call equals on
		// it without a null check.
		return getModelProperty(P_ID, "");
	}

	/**
	 * Sets the ID of this data portfolio object
	 * 
	 * @param strID
	 *            IT SHOULD BE UNIQUE!!
	 */
	public void setID(String strID)
	{
		// Uniqueness is not enforced here. Asset equality compares only this ID, so duplicates
		// make distinct assets equal.
		setModelProperty(P_ID, strID, false);
	}
}
