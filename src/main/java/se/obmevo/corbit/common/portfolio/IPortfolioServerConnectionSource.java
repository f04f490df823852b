package se.obmevo.corbit.common.portfolio;

import se.obmevo.corbit.common.TransferContainer;
import se.obmevo.core.Connectable;

/**
 * Defines all attributes that must be provided by instances available by PortfolioServerPanel.
 * 
 */
public interface IPortfolioServerConnectionSource extends Connectable, TransferContainer {

	/**
	 * Gets the API key
	 * 
	 * @return API key
	 */
	public abstract String getPortfolioLoginAPIKey();

	/**
	 * Gets the login type
	 * 
	 * @return Login type (from enum)
	 */
	public abstract PortfolioLoginType getPortfolioLoginType();

	/**
	 * Gets the portfolio server password
	 * 
	 * @return password
	 */
	public abstract String getPortfolioPassword();

	/**
	 * Gets the portfolio server scheme
	 * 
	 * @return scheme
	 */
	public abstract String getPortfolioScheme();

	/**
	 * Gets the portfolio server address
	 * 
	 * @return hostname or IP
	 */
	public abstract String getPortfolioServerAddress();

	/**
	 * Gets the portfolio server port
	 * 
	 * @return port
	 */
	public abstract int getPortfolioServerPort();

	/**
	 * Gets the portfolio server user name
	 * 
	 * @return user name
	 */
	public abstract String getPortfolioUser();

}
