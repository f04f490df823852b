package se.obmevo.corbit.common.portfolio;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.TransferContainer;

/**
 * Super interface for all data sources for file portfolio folder (PortfolioServerFolder) or database (PortfolioServerDatabase).
 * 
 */
public interface IPortfolioServerDataSource extends TransferContainer {

	/**
	 * @return The virtual ID of associated portfolio server
	 */
	public abstract String getPortfolioServerVCID();

	/**
	 * @return XML for setup of this task
	 */
	public abstract Element getPortfolioTaskSetup();

	/**
	 * @return Associated portfolio server
	 */
	public PortfolioServerModel getPortfolioServer();

	/**
	 * Sets associated portfolio server
	 * 
	 * @param server
	 *            new portfolio server
	 */
	public void setPortfolioServer(PortfolioServerModel server);

	/**
	 * Sets the virtual ID of associated portfolio server
	 * 
	 * @param portfolioServerVCID
	 *            new ID, must always be some valid ID
	 */
	public abstract void setPortfolioServerVCID(String portfolioServerVCID);

	/**
	 * Sets XML for setup of this task
	 * 
	 * @param elPortfolioTaskSetup
	 *            XML as DOM Element
	 */
	public abstract void setPortfolioTaskSetup(Element elPortfolioTaskSetup);

}
