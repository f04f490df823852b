package se.obmevo.corbit.common.portfolio;

import java.util.List;

/**
 * Defines delegate model for PortfolioUtil. Other modules, like for example PortfolioServerPanel needs to implement this interface for correct instance of PortfolioUtil
 * 
 */
public interface IPortfolioServerDelegate {

	/**
	 * @return Instance of active utility.
	 */
	public PortfolioUtil getPortfolioUtil();

	/**
	 * When thread run() is stopped.
	 * 
	 * @param iSuccess
	 *            0 if nothing has happened.
	 */
	public void portfolioThreadDone(int iSuccess);

	/**
	 * Sets all catalogs to this portfolio delegate.
	 * 
	 * @param lstAllCatalogs
	 *            all catalogs. If null or empty, all catalogs should already been retrieved earlier and should just be used.
	 */
	public void setCatalogs(List<PortfolioCatalogModel> lstAllCatalogs);

}
