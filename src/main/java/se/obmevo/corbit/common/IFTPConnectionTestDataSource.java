package se.obmevo.corbit.common;

import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.FTPSConnectionStrategy;
import se.obmevo.core.ftp.FTPTransferType;
import se.obmevo.core.ftp.SFTPAuthType;

/**
 * Data source for the settings needed to test an FTP connection.
 */
public interface IFTPConnectionTestDataSource {

	/**
	 * Every getter in this interface has a matching setter, so one implementation holds the full
	 * set of values needed to open a test connection.
	 */
	FTPConnectionType getFTPConnectionType();

	String getFTPEncoding();

	String getFTPPassword();

	FTPSConnectionStrategy getFTPSConnectionStrategy();

	/**
	 * Get the FTP server address.
	 * 
	 * @return The FTP server address.
	 */
	String getFTPServerAddress();

	/**
	 * Get the FTP server path.
	 * 
	 * @return The FTP server path.
	 */
	String getFTPServerPath();

	/**
	 * Get the FTP server port.
	 * 
	 * @return The FTP server port.
	 */
	int getFTPServerPort();

	FTPTransferType getFTPTransferType();

	String getFTPUser();

	/**
	 * Read together with getSFTPAuthType when the SFTP authentication settings are applied.
	 */
	String getSFTPAuthPublicKeyPrivateKeyPath();

	SFTPAuthType getSFTPAuthType();

	boolean isFTPIgnoringInvisible();

	boolean isFTPPassive();

	void setFTPConnectionType(final FTPConnectionType type);

	void setFTPEncoding(final String strEncoding);

	void setFTPIgnoringInvisible(final boolean fIgnoringInvisible);

	void setFTPPassive(final boolean fPassive);

	void setFTPPassword(final String strPassword);

	void setFTPSConnectionStrategy(final FTPSConnectionStrategy strategy);

	/**
	 * Set the FTP server address.
	 *
	 * @param strAddress The FTP server address.
	 */
	void setFTPServerAddress(final String strAddress);

	/**
	 * Set the FTP server path.
	 *
	 * @param strPath The FTP server path.
	 */
	void setFTPServerPath(final String strPath);

	/**
	 * Set the FTP server port.
	 *
	 * @param iPort The FTP server port.
	 */
	void setFTPServerPort(final int iPort);

	void setFTPTransferType(final FTPTransferType type);

	void setFTPUser(final String strUser);

	void setSFTPAuthPublicKeyPrivateKeyPath(final String strPath);

	void setSFTPAuthType(final SFTPAuthType type);
}
