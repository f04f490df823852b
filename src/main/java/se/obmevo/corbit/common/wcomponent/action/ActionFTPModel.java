package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.IFTPConnectionTestDataSource;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.FTPSConnectionStrategy;
import se.obmevo.core.ftp.FTPTransferType;
import se.obmevo.core.ftp.SFTPAuthType;

/**
 * This workflow action is capable of uploading multiple files from a source to a destination loation on a FTP or FTPS/SFTP server.
 */
public class ActionFTPModel extends AWorkflowActionModel implements IFTPConnectionTestDataSource {

	private static final long	serialVersionUID						= 1;

	// FTP account properties
	public static final String	P_CONNECTION_TYPE						= "connectionType";
	public static final String	P_ENCODING								= "encoding";
	public static final String	P_FTPS_CONNECTION_STRATEGY				= "connectionStrategy";
	public static final String	P_IGNORE_FILE_SIZE_CHECK				= "ignoreFileSizeCheck";
	public static final String	P_IGNORE_SURROUNDING_SOURCE_FOLDER		= "ignoreSurroundingSourceFolder";
	public static final String	P_PART_UPLOAD_SIZE						= "partUploadSize";
	public static final String	P_PASSIVE								= "passive";
	public static final String	P_SERVER_ADDRESS						= "serverAddress";
	public static final String	P_SERVER_PORT							= "serverPort";
	public static final String	P_TRANSFER_TYPE							= "transferType";
	public static final String	P_USER									= "account";
	/**
	 * Derived from the user key: "pw-" + "account" gives "pw-account". Renaming P_USER also
	 * changes this key, and stored passwords would then no longer be found.
	 */
	public static final String	P_PASSWORD								= "pw-" + P_USER;

	// SFTP properties
	public static final String	P_PRIVATE_KEY_PATH						= "sftp.auth.privateKeyPath";
	public static final String	P_SFTP_AUTH_TYPE						= "sftpAuthType";

	/**
	 * Default constructor. Sets some default values.
	 */
	public ActionFTPModel()
	{
		// The values are written as properties, not left to getter fallbacks. The explicit false
		// for the file size check differs from the getter's fallback of true, which only applies
		// when the property is absent.
		super();
		setFTPConnectionType(FTPConnectionType.FTP);
		setFTPPassive(true);
		setFTPEncoding("UTF-8");
		setIgnoreFileSizeCheck(false);
		return;
	}

	/**
	 * Migrates settings stored under older keys to the current keys. Each old key is removed after
	 * it is converted, so the conversion runs only once.
	 */
	@Override
	protected void checkModelPropertiesImpl()
	{
		super.checkModelPropertiesImpl();
		String strOld = null;
		// server address
		strOld = getModelProperty(".serverAddress", "");
		if (strOld.length() > 0)
		{
			setFTPServerAddress(strOld);
			removeModelProperty(".serverAddress");
		}
		// server port
		strOld = getModelProperty(".serverPort", "");
		if (strOld.length() > 0)
		{
			// A non-numeric old port makes Integer.parseInt throw NumberFormatException, and the
			// old key is then not removed.
			setFTPServerPort(Integer.parseInt(strOld));
			removeModelProperty(".serverPort");
		}
		// FTP account
		strOld = getModelProperty(".user", "");
		if (strOld.length() > 0)
		{
			setFTPUser(strOld);
			removeModelProperty(".user");
		}
		// password
		strOld = getModelProperty(".password", "");
		if (strOld.length() > 0)
		{
			setFTPPassword(strOld);
			removeModelProperty(".password");
		}
		// FTP passive mode
		strOld = getModelProperty(".passive", "");
		if (strOld.length() > 0)
		{
			setFTPPassive("true".equals(strOld));
			removeModelProperty(".passive");
		}
		// SFTP authentization method
		strOld = getModelProperty("privateKeyPath", "");
		// Only an old "privateKeyPath" value switches it to PUBLIC_KEY; otherwise the stored choice
		// (CLIENT when unset) is kept.
		if (strOld.length() > 0)
		{
			setSFTPAuthPublicKeyPrivateKeyPath(strOld);
			setSFTPAuthType(SFTPAuthType.PUBLIC_KEY);
			removeModelProperty("privateKeyPath");
		}
		// FTP control connection type
		strOld = getModelProperty(".connectionType", "");
		if (strOld.length() > 0)
		{
			setFTPConnectionType(FTPConnectionType.parse(strOld));
			removeModelProperty(".connectionType");
		}
		// FTPS connection strategy
		strOld = getModelProperty(".connectionStrategy", "");
		if (strOld.length() > 0)
		{
			// Old strategy text is converted through the enum's parse.
			setFTPSConnectionStrategy(FTPSConnectionStrategy.parse(strOld));
			removeModelProperty(".connectionStrategy");
		}
		// ignore source folder on content copying
		strOld = getModelProperty(".ignoreSurroundingFolder", "");
		if (strOld.length() > 0)
		{
			setIgnoreSurroundingSourceFolder("true".equals(strOld));
			removeModelProperty(".ignoreSurroundingFolder");
		}
		// ignore file size check error for harddisk -> ftp transfer
		strOld = getModelProperty("ignoreFileSizeCheckError", "");
		if (strOld.length() > 0)
		{
			setIgnoreFileSizeCheck("true".equals(strOld));
			removeModelProperty("ignoreFileSizeCheckError");
		}
	}

	@Override
	public void createPossibleErrors(final List<WorkflowRuntimeError> lst)
	{
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.CONNECTION_FAILED);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}

	@Override
	public String getClassID()
	{
		return "system.action.ftp";
	}

	/**
	 * Getter for FTP control connection type. Defaults to FTP.
	 * Possible values are FTP, FTPS and SFTP.
	 *
	 * @return FTPConnectionType
	 * @see #setFTPConnectionType
	 */
	@Override
	public FTPConnectionType getFTPConnectionType()
	{
		// Stored as the enum's value string and parsed back here. FTP is used when the property is
		// absent.
		return FTPConnectionType.parse(getModelProperty(P_CONNECTION_TYPE, FTPConnectionType.FTP.getValue()));
	}

	/**
	 * Getter for FTP server encoding. Defaults to UTF-8.
	 *
	 * @return String
	 * @see #setFTPEncoding
	 */
	@Override
	public String getFTPEncoding()
	{
		return getModelProperty(P_ENCODING, "UTF-8");
	}

	/**
	 * Getter for FTP password that is used for FTP login.
	 *
	 * @return String
	 * @see #setFTPPassword
	 */
	@Override
	public String getFTPPassword()
	{
		return getModelProperty(P_PASSWORD, "");
	}

	/**
	 * Getter for the connection strategy for FTPS connections. The default is to use implicit SSL.
	 *
	 * @return FTPSConnectionStrategy
	 * @see #setFTPSConnectionStrategy(FTPSConnectionStrategy)
	 */
	@Override
	public FTPSConnectionStrategy getFTPSConnectionStrategy()
	{
		// Implicit SSL is used when the property is absent.
		return FTPSConnectionStrategy.parse(getModelProperty(P_FTPS_CONNECTION_STRATEGY, FTPSConnectionStrategy.IMPLICIT_SSL.getValue()));
	}

	/**
	 * Getter for FTP server address.
	 *
	 * @return String
	 * @see #setFTPServerAddress
	 */
	@Override
	public String getFTPServerAddress()
	{
		return getModelProperty(P_SERVER_ADDRESS, "");
	}

	/**
	 * Getter for FTP server path.
	 * NOTE: Required by the <code>IFTPConnectionTestDataSource</code> interface.
	 *
	 * @return String
	 * @see #setFTPServerPath
	 */
	@Override
	public String getFTPServerPath()
	{
		// Always empty. The matching setter ignores its argument.
		return "";
	}

	/**
	 * Getter for FTP server port.
	 * Default is 21 and should be used if property is empty.
	 *
	 * @return int
	 * @see #setFTPServerPort
	 */
	@Override
	public int getFTPServerPort()
	{
		// "21" is used only when the property is absent. A stored empty or non-numeric value
		// throws NumberFormatException.
		return Integer.parseInt(getModelProperty(P_SERVER_PORT, "21"));
	}

	/**
	 * Getter for FTP transfer type.
	 * Possible values are ASCII, BINARY or AUTO.
	 * The property defaults to auto.
	 *
	 * @return FTPTransferType
	 * @see #setFTPTransferType
	 */
	@Override
	public FTPTransferType getFTPTransferType()
	{
		return FTPTransferType.parse(getModelProperty(P_TRANSFER_TYPE, FTPTransferType.AUTO.getValue()));
	}

	/**
	 * Getter for FTP user name that should be used for login.
	 * Returns empty string if anonymous login should be done.
	 *
	 * @return String
	 * @see #setFTPUser
	 */
	@Override
	public String getFTPUser()
	{
		return getModelProperty(P_USER, "");
	}

	/**
	 * Getter for maximum upload size for one part when splitting big files.
	 *
	 * @return int
	 * @see #setPartUploadSize
	 */
	public int getPartUploadSize()
	{
		try
		{
			// Unlike the port, parse errors are caught here. Both an absent and an unparsable
			// value give -1.
			return Integer.parseInt(getModelProperty(P_PART_UPLOAD_SIZE, "-1"));
		}
		catch (final Exception e)
		{
			return -1;
		}
	}

	/**
	 * Getter for the private key path used for SFTP public key authentication.
	 *
	 * @return String
	 * @see #setSFTPAuthPublicKeyPrivateKeyPath
	 */
	@Override
	public String getSFTPAuthPublicKeyPrivateKeyPath()
	{
		return getModelProperty(P_PRIVATE_KEY_PATH, "");
	}

	/**
	 * Getter for SFTP authentication method. Default is using client credentials.
	 *
	 * @return SFTPAuthType
	 * @see #setSFTPAuthType
	 */
	@Override
	public SFTPAuthType getSFTPAuthType()
	{
		return SFTPAuthType.parse(getModelProperty(P_SFTP_AUTH_TYPE, SFTPAuthType.CLIENT.getValue()));
	}

	/**
	 * Getter for workflow action property that checks FTP server for non-visible files.
	 *
	 * @return boolean
	 * @see #setFTPIgnoringInvisible
	 */
	@Override
	public boolean isFTPIgnoringInvisible()
	{
		// Always true. setFTPIgnoringInvisible does not change it.
		return true;
	}

	/**
	 * Getter for FTP passive mode. Default is passive on.
	 *
	 * @return boolean
	 * @see #setFTPPassive
	 */
	@Override
	public boolean isFTPPassive()
	{
		// Passive mode when the property is absent. Any stored value other than "true" means
		// active mode.
		return "true".equals(getModelProperty(P_PASSIVE, "true"));
	}

	/**
	 * A flag if file size check error should be ignored for harddisk -> ftp transfer.
	 *
	 * @return boolean
	 * @see #setIgnoreFileSizeCheck
	 */
	public boolean isIgnoringFileSizeCheck()
	{
		// An absent property reads as true.
		return "true".equals(getModelProperty(P_IGNORE_FILE_SIZE_CHECK, "true"));
	}

	/**
	 * Getter for flag, if the surrounding source folder should be ignored on content copying.
	 * Important when moving or uploading folders to FTP or disk, e.g. using archive objects, as source folder.
	 *
	 * @return boolean
	 * @see #setIgnoreSurroundingSourceFolder
	 */
	public boolean isIgnoringSurroundingSourceFolder()
	{
		return "true".equals(getModelProperty(P_IGNORE_SURROUNDING_SOURCE_FOLDER, "false"));
	}

	/**
	 * Setter for FTP control connection type.
	 * Possible values are FTP, FTPS and SFTP.
	 *
	 * @param type
	 * @see #getFTPConnectionType
	 */
	@Override
	public void setFTPConnectionType(final FTPConnectionType type)
	{
		// A null type stores null instead of a value string.
		setModelProperty(P_CONNECTION_TYPE, (type == null ? null : type.getValue()), false);
	}

	/**
	 * Setter for FTP server encoding.
	 *
	 * @param str Encoding
	 * @see #getFTPEncoding
	 */
	@Override
	public void setFTPEncoding(final String str)
	{
		setModelProperty(P_ENCODING, str, false);
	}

	/**
	 * Setter for workflow action property that checks FTP server for non-visible files.
	 *
	 * @param fIgnore Flag
	 * @see #isFTPIgnoringInvisible
	 */
	@Override
	public void setFTPIgnoringInvisible(final boolean fIgnore)
	{
		// -- currently not changeable --
		return;
	}

	/**
	 * Setter for FTP passive mode.
	 *
	 * @param fPassive Flag
	 * @see #isFTPPassive
	 */
	@Override
	public void setFTPPassive(final boolean fPassive)
	{
		setModelProperty(P_PASSIVE, (fPassive ? "true" : "false"), false);
	}

	/**
	 * Setter for FTP user password that should be used for login.
	 *
	 * @param str
	 * @see #getFTPPassword
	 */
	@Override
	public void setFTPPassword(final String str)
	{
		setModelProperty(P_PASSWORD, str, false);
	}

	/**
	 * Setter for the connection strategy for FTPS connections.
	 *
	 * @param strategy
	 * @see #getFTPSConnectionStrategy()
	 */
	@Override
	public void setFTPSConnectionStrategy(final FTPSConnectionStrategy strategy)
	{
		setModelProperty(P_FTPS_CONNECTION_STRATEGY, (strategy == null ? null : strategy.getValue()), false);
	}

	/**
	 * Setter for FTP server address.
	 *
	 * @param str Address
	 * @see #getFTPServerAddress
	 */
	@Override
	public void setFTPServerAddress(final String str)
	{
		setModelProperty(P_SERVER_ADDRESS, str, false);
	}

	/**
	 * Setter for FTP server path.
	 * NOTE: Required by the <code>IFTPConnectionTestDataSource</code> interface.
	 *
	 * @param str
	 * @see #getFTPServerPath
	 */
	@Override
	public void setFTPServerPath(final String str)
	{
		// -- currently not changeable --
		return;
	}

	/**
	 * Setter for FTP server port.
	 *
	 * @param iPort Port
	 * @see #getFTPServerPort
	 */
	@Override
	public void setFTPServerPort(final int iPort)
	{
		// Stored as a decimal string, for example 2121 becomes "2121".
		setModelProperty(P_SERVER_PORT, "" + iPort, false);
	}

	/**
	 * Setter for FTP transfer type.
	 * Possible values are ASCII, BINARY or AUTO.
	 * The property defaults to auto.
	 *
	 * @param type
	 * @see #getFTPTransferType
	 */
	@Override
	public void setFTPTransferType(final FTPTransferType type)
	{
		// Unlike the other enum setters, null falls back to AUTO instead of storing null.
		setModelProperty(P_TRANSFER_TYPE, (type == null ? FTPTransferType.AUTO.getValue() : type.getValue()), false);
	}

	/**
	 * Setter for FTP user name that should be used for login.
	 * If empty string should be used, anonymous login should be performed.
	 *
	 * @param str User
	 * @see #getFTPUser
	 */
	@Override
	public void setFTPUser(final String str)
	{
		setModelProperty(P_USER, str, false);
	}

	/**
	 * Setter for a flag if file size check error should be ignored for harddisk -> ftp transfer.
	 *
	 * @param fIgnore Flag
	 * @see #isIgnoringFileSizeCheck()
	 */
	public void setIgnoreFileSizeCheck(final boolean fIgnore)
	{
		setModelProperty(P_IGNORE_FILE_SIZE_CHECK, (fIgnore ? "true" : "false"), false);
	}

	/**
	 * Setter for flag, if the surrounding source folder should be ignored on content copying.
	 * Important when moving or uploading folders to FTP or disk, e.g. using archive objects, as source folder.
	 *
	 * @param fIgnore Flag
	 * @see #isIgnoringSurroundingSourceFolder
	 */
	public void setIgnoreSurroundingSourceFolder(final boolean fIgnore)
	{
		setModelProperty(P_IGNORE_SURROUNDING_SOURCE_FOLDER, (fIgnore ? "true" : "false"), false);
	}

	/**
	 * Setter for maximum upload size for one part when splitting big files.
	 *
	 * @param iSize Size
	 * @see #getPartUploadSize
	 */
	public void setPartUploadSize(final int iSize)
	{
		// Stored as a decimal string. The getter reads anything unparsable as -1.
		setModelProperty(P_PART_UPLOAD_SIZE, "" + iSize, false);
	}

	/**
	 * Setter for the private key path used for SFTP public key authentication.
	 *
	 * @param str Key file
	 * @see #getSFTPAuthPublicKeyPrivateKeyPath
	 */
	@Override
	public void setSFTPAuthPublicKeyPrivateKeyPath(final String str)
	{
		setModelProperty(P_PRIVATE_KEY_PATH, str, false);
	}

	/**
	 * Setter for SFTP authentication method. Default is using client credentials.
	 *
	 * @param type
	 * @see #getSFTPAuthType
	 */
	@Override
	public void setSFTPAuthType(final SFTPAuthType type)
	{
		// A null type stores null instead of a value string.
		setModelProperty(P_SFTP_AUTH_TYPE, (type == null ? null : type.getValue()), false);
	}

	@Override
	public boolean willRemoveOriginalItem()
	{
		return false;
	}
}
