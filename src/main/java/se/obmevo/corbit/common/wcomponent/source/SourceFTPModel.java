/*
 * Holds an FTP-family source's connection settings as string model properties, read and written
 * through the IFTPConnectionTestDataSource getters and setters, along with subfolder and
 * zero-sized filtering flags. These settings are connection type, FTPS strategy, SFTP auth type
 * and key path, server address, port and path, credentials, encoding, passive mode and transfer
 * type. The constructor writes a polling schedule and defaults, and the getters fall back to the
 * same defaults when a key is absent. checkModelPropertiesImpl runs the parent check, then copies
 * values from legacy keys onto the current ones and removes the legacy keys. Booleans are stored
 * as "true"/"false" and enums by their values, which are parsed again on every read.
 */
package se.obmevo.corbit.common.wcomponent.source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.IFTPConnectionTestDataSource;
import se.obmevo.corbit.common.IStationComponentConfigurationNote;
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.FTPSConnectionStrategy;
import se.obmevo.core.ftp.FTPTransferType;
import se.obmevo.core.ftp.SFTPAuthType;

public abstract class SourceFTPModel extends AWorkflowSourceModel implements IFTPConnectionTestDataSource {
	
	// input keys
	public static final String INPUT_KEY_CONNECTION = "source.ftp.connection";

	// possible FTP properties keys.
	public static final String P_CONNECTION_TYPE = "connectionType";
	/**
	 * Keys under which the settings are stored; P_PASSWORD and P_USER use the same text as the
	 * email source's keys.
	 */
	public static final String P_ENCODING = "encoding";
	public static final String P_FTPS_CONNECTION_STRATEGY = "connectionStrategy";
	public static final String P_IGNORE_INVISIBLE = "ignoreInvisibleObjects";
	public static final String P_IGNORE_ZERO_SIZED = "ignoreInvisibleZeroSized";
	public static final String P_SCAN_SUBFOLDERS = "scanSubfolders";
	public static final String P_PASSIVE = "passive";
	public static final String P_PASSWORD = "pw-account";
	public static final String P_PATH = "serverPath";
	public static final String P_PRIVATE_KEY_PATH = "sftp.auth.privateKeyPath";
	public static final String P_SERVER_ADDRESS = "serverAddress";
	public static final String P_SERVER_PORT = "serverPort";
	public static final String P_SFTP_AUTH_TYPE = "sftpAuthType";
	public static final String P_TRANSFER_TYPE = "transferType";
	public static final String P_USER = "account";
	
	private static final long serialVersionUID = 1L;

	public SourceFTPModel() {
		super();

		// Polls on a SECONDLY schedule with an interval of 60 and a safety margin of 5000L. The
		// other defaults match the getters' fallbacks, so a fresh model and one with missing keys
		// read the same. The transfer type is not written here and reads as AUTO.
		setSchedule(new ScheduleModel(ScheduleTask.SECONDLY).setInterval(60).setSafetyMargin(5000L));
		setFTPPassive(true);
		setFTPEncoding("UTF-8");
		setFTPConnectionType(FTPConnectionType.FTP);
		setScanSubfolders(false);
		setFTPIgnoringInvisible(true);
		setIgnoreZeroSized(true);
	}

	@Override
	public List<IStationComponentConfigurationNote> checkConfiguration(Map<String, String> mapProp)
	{
		List<IStationComponentConfigurationNote> lst = new ArrayList<>();
		
		// Returns an empty list for any input, so this class adds no configuration notes.
		return lst;
	}

	@Override
	protected void checkModelPropertiesImpl()
	{
		super.checkModelPropertiesImpl();
		
		// migrate legacy property keys
		String strOld = null;

		strOld = (String) getModelProperty(".serverAddress", "");
		if (strOld.length() > 0)
		{
			setFTPServerAddress(strOld);
			removeModelProperty(".serverAddress");
		}
		strOld = (String) getModelProperty(".serverPort", "");
		if (strOld.length() > 0)
		{
			// Integer.parseInt throws NumberFormatException on a non-numeric legacy port; the
			// parsed value is stored with no check for 0 or negative ports.
			setFTPServerPort(Integer.parseInt(strOld));
			removeModelProperty(".serverPort");
		}
		strOld = (String) getModelProperty(".user", "");
		if (strOld.length() > 0)
		{
			setFTPUser(strOld);
			removeModelProperty(".user");
		}
		strOld = (String) getModelProperty(".password", "");
		if (strOld.length() > 0)
		{
			setFTPPassword(strOld);
			removeModelProperty(".password");
		}
		strOld = (String) getModelProperty(".passive", "");
		if (strOld.length() > 0)
		{
			setFTPPassive( "true".equals(strOld));
			removeModelProperty(".passive");
		}
		// This legacy key has no leading dot. A migrated private key path also switches the auth
		// type to PUBLIC_KEY; otherwise the auth type would stay as stored or fall back to CLIENT.
		strOld = (String) getModelProperty("privateKeyPath", "");
		if (strOld.length() > 0)
		{
			setSFTPAuthPublicKeyPrivateKeyPath(strOld);
			setSFTPAuthType(SFTPAuthType.PUBLIC_KEY);
			removeModelProperty("privateKeyPath");
		}
		strOld = (String) getModelProperty(".connectionType", "");
		if (strOld.length() > 0)
		{
			// The legacy text is stored again as the parsed enum's value rather than copied as is.
			setFTPConnectionType(FTPConnectionType.parse(strOld));
			removeModelProperty(".connectionType");
		}
		strOld = (String) getModelProperty(".connectionStrategy", "");
		if (strOld.length() > 0)
		{
			setFTPSConnectionStrategy(FTPSConnectionStrategy.parse(strOld));
			removeModelProperty(".connectionStrategy");
		}
		strOld = (String) getModelProperty(".serverPath", "");
		if (strOld.length() > 0)
		{
			setFTPServerPath(strOld);
			removeModelProperty(".serverPath");
		}
		// Another legacy key without a dot, spelled "subfolderScan".
		strOld = (String) getModelProperty("subfolderScan", "");
		if (strOld.length() > 0)
		{
			setScanSubfolders("true".equals(strOld));
			removeModelProperty("subfolderScan");
		}
		// The dotted legacy ".ignoreInvisibleZeroSized" maps to P_IGNORE_ZERO_SIZED, whose current
		// key is the same name without the dot.
		strOld = (String) getModelProperty(".ignoreInvisibleZeroSized", "");
		if (strOld.length() > 0)
		{
			setIgnoreZeroSized("true".equals(strOld));
			removeModelProperty(".ignoreInvisibleZeroSized");
		}
		strOld = (String) getModelProperty(".ignoreInvisibleObjects", "");
		if (strOld.length() > 0)
		{
			setFTPIgnoringInvisible("true".equals(strOld));
			removeModelProperty(".ignoreInvisibleObjects");
		}
	}

	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst)
	{
		// Appends to the caller's list without clearing it; SOURCE_NOT_FOUND is not among the
		// errors offered here.
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.CONNECTION_FAILED);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}

	@Override
	public String getClassID()
	{
		return "system.source.FTP";
	}

	@Override
	public int getFolderFileCount(String strPath)
	{
		return 0;
	}

	@Override
	public FTPConnectionType getFTPConnectionType()
	{
		// Each enum getter parses the stored text on every call; here an absent key falls back to
		// FTP.
		return FTPConnectionType.parse(getModelProperty(P_CONNECTION_TYPE, FTPConnectionType.FTP.getValue()));
	}

	@Override
	public String getFTPEncoding()
	{
		return getModelProperty(P_ENCODING, "UTF-8");
	}

	@Override
	public String getFTPPassword()
	{
		return getModelProperty(P_PASSWORD, "");
	}

	@Override
	public FTPSConnectionStrategy getFTPSConnectionStrategy()
	{
		// Falls back to IMPLICIT_SSL when no strategy is stored.
		return FTPSConnectionStrategy.parse(getModelProperty(P_FTPS_CONNECTION_STRATEGY, FTPSConnectionStrategy.IMPLICIT_SSL.getValue()));
	}

	@Override
	public String getFTPServerAddress()
	{
		// Trims only on read; the setter stores the text as given, so the stored value may still
		// carry surrounding spaces.
		return getModelProperty(P_SERVER_ADDRESS, "").trim();
	}

	@Override
	public String getFTPServerPath()
	{
		return getModelProperty(P_PATH, "").trim();
	}

	@Override
	public int getFTPServerPort()
	{
		// The fallback is 21 whatever the connection type, and a stored non-numeric value makes
		// Integer.parseInt throw.
		return Integer.parseInt(getModelProperty(P_SERVER_PORT, "21"));
	}

	@Override
	public FTPTransferType getFTPTransferType()
	{
		return FTPTransferType.parse(getModelProperty(P_TRANSFER_TYPE, FTPTransferType.AUTO.getValue()));
	}

	@Override
	public String getFTPUser()
	{
		return getModelProperty(P_USER, "");
	}

	@Override
	public String getSFTPAuthPublicKeyPrivateKeyPath()
	{
		return getModelProperty(SourceFTPModel.P_PRIVATE_KEY_PATH, "");
	}

	@Override
	public SFTPAuthType getSFTPAuthType()
	{
		return SFTPAuthType.parse(getModelProperty(P_SFTP_AUTH_TYPE, SFTPAuthType.CLIENT.getValue()));
	}

	@Override
	public boolean hasFile(String strPath)
	{
		return false;
	}

	@Override
	public boolean isFTPIgnoringInvisible()
	{
		// Invisible objects are ignored unless the key holds something other than "true"; a
		// missing key counts as true.
		return "true".equals(getModelProperty(P_IGNORE_INVISIBLE, "true"));
	}

	@Override
	public boolean isFTPPassive()
	{
		return "true".equals(getModelProperty(P_PASSIVE, "true"));
	}

	public boolean isIgnoringZeroSized()
	{
		return "true".equals(getModelProperty(P_IGNORE_ZERO_SIZED, "true"));
	}

	public boolean isScanSubfolders()
	{
		return "true".equals(getModelProperty(P_SCAN_SUBFOLDERS, "false"));
	}

	@Override
	public void setFTPConnectionType(FTPConnectionType type)
	{
		setModelProperty(P_CONNECTION_TYPE, type == null ? null : type.getValue(), false);
	}
	
	@Override
	public void setFTPEncoding(String str)
	{
		setModelProperty(P_ENCODING, str, false);
	}

	@Override
	public void setFTPIgnoringInvisible(boolean fIgnore)
	{
		setModelProperty(P_IGNORE_INVISIBLE, fIgnore ? "true" : "false", false);
	}

	@Override
	public void setFTPPassive(boolean fPassive)
	{
		setModelProperty(P_PASSIVE, fPassive ? "true" : "false", false);
	}

	@Override
	public void setFTPPassword(String str)
	{
		setModelProperty(P_PASSWORD, str, false);
	}

	@Override
	public void setFTPSConnectionStrategy(FTPSConnectionStrategy strategy)
	{
		setModelProperty(P_FTPS_CONNECTION_STRATEGY, strategy == null ? null : strategy.getValue(), false);
	}
	
	@Override
	public void setFTPServerAddress(String str)
	{
		setModelProperty(P_SERVER_ADDRESS, str, false);
	}
		
	@Override
	public void setFTPServerPath(String str)
	{
		setModelProperty(P_PATH, str, false);
	}
	
	@Override
	public void setFTPServerPort(int iPort)
	{
		// Any int is stored, including 0 or negative values, with no protocol-based fallback.
		setModelProperty(P_SERVER_PORT, "" + iPort, false);
	}
	
	@Override
	public void setFTPTransferType(FTPTransferType type)
	{
		// Unlike the other enum setters, null stores AUTO instead of passing null on.
		setModelProperty(P_TRANSFER_TYPE, type == null ? FTPTransferType.AUTO.getValue() : type.getValue(), false);
	}
	
	@Override
	public void setFTPUser(String str)
	{
		setModelProperty(P_USER, str, false);
	}
	
	@Override
	public void setSFTPAuthPublicKeyPrivateKeyPath(String str)
	{
		setModelProperty(SourceFTPModel.P_PRIVATE_KEY_PATH, str, false);
	}
	
	@Override
	public void setSFTPAuthType(SFTPAuthType type)
	{
		setModelProperty(SourceFTPModel.P_SFTP_AUTH_TYPE, type==null ? null : type.getValue(), false);
	}
	
	public void setIgnoreZeroSized(boolean f)
	{
		setModelProperty(P_IGNORE_ZERO_SIZED, f ? "true":"false", false);
	}

	public void setScanSubfolders(boolean f)
	{
		setModelProperty(P_SCAN_SUBFOLDERS, f ? "true" : "false", false);
	}
	
}
