package se.obmevo.corbit.common;

/**
 * Data source for the server settings of display ads.
 */
public interface IObmevoDisplayAdsDataSource {

	/**
	 * Get the server token.
	 * 
	 * @return The server token.
	 */
	public String getServerToken();

	/**
	 * Get the server URL.
	 * 
	 * @return The server URL.
	 */
	public String getServerURL();

	/**
	 * Set the server token.
	 * 
	 * @param strToken The server token.
	 */
	void setServerToken(final String strToken);

	/**
	 * Set the server URL.
	 * 
	 * @param strServerURL The server URL.
	 */
	void setServerURL(final String strServerURL);

}
