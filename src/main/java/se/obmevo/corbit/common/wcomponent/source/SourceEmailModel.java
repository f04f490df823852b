/*
 * Holds an email source's settings as string model properties: protocol, server address and port,
 * TLS flag, account login and password, server folder and a keep-read flag. Each getter reads its
 * key with a fallback default, and each setter writes text, so booleans are stored as
 * "true"/"false" and the protocol through its value. checkModelPropertiesImpl first runs the
 * parent check, then moves values found under older dot-prefixed keys onto the current keys and
 * deletes the old ones. The port depends on the protocol: when no port is stored, or a port of 0
 * or less is set, the protocol's default port is used.
 */
package se.obmevo.corbit.common.wcomponent.source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.IStationComponentConfigurationNote;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.mail.EmailProtocol;

public abstract class SourceEmailModel extends AWorkflowSourceModel {

	public static final String P_PROTOCOL = "protocol";
	public static final String P_SERVER_ADDRESS = "serverAddress";
	public static final String P_SERVER_PORT = "serverPort";
	public static final String P_TLS = "TLS";
	public static final String P_USER = "account";
	public static final String P_PASSWORD = "pw-account";
	public static final String P_SERVER_FOLDER = "serverFolder";
	public static final String P_KEEP_READ_FLAG = "keepReadFlag";
	
	private static final long serialVersionUID = 1L;

	@Override
	public List<IStationComponentConfigurationNote> checkConfiguration(Map<String, String> mapProp)
	{
		List<IStationComponentConfigurationNote> lst = new ArrayList<>();
		
		return lst;
	}

	@Override
	protected void checkModelPropertiesImpl()
	{
		super.checkModelPropertiesImpl();

		// migrate legacy property keys
		String strOld = null;
		
		strOld = (String) getModelProperty(".protocol", "");
		if (strOld.length() > 0)
		{
			// A legacy protocol of "0" selects POP, and any other non-empty value selects IMAP; a
			// legacy ".SSL" of exactly "true" picks the SSL variant. For example, ".protocol"="0"
			// with ".SSL"="true" becomes POP_SSL. ".SSL" is only read here, so it is removed
			// together with ".protocol".
			setProtocol("0".equals(strOld) ? ("true".equals(getModelProperty(".SSL", ""))?EmailProtocol.POP_SSL:EmailProtocol.POP) : ("true".equals(getModelProperty(".SSL", ""))?EmailProtocol.IMAP_SSL:EmailProtocol.IMAP) );
			removeModelProperty(".protocol");
			removeModelProperty(".SSL");
		}
		
		strOld = (String) getModelProperty(".TLS", "");
		if (strOld.length() > 0)
		{
			setTLS( "true".equals(strOld) );
			removeModelProperty(".TLS");
		}

		strOld = (String) getModelProperty(".user", "");
		if (strOld.length() > 0)
		{
			setAccountLogin(strOld);
			removeModelProperty(".user");
		}
		strOld = (String) getModelProperty(".password", "");
		if (strOld.length() > 0)
		{
			setAccountPassword(strOld);
			removeModelProperty(".password");
		}
		
		strOld = (String) getModelProperty(".serverAddress", "");
		if (strOld.length() > 0)
		{
			setServerAddress(strOld);
			removeModelProperty(".serverAddress");
		}
		strOld = (String) getModelProperty(".serverPort", "");
		if (strOld.length() > 0)
		{
			// Integer.parseInt throws NumberFormatException on a non-numeric legacy port. Protocol
			// migration runs first, so a port of 0 or less falls back to the migrated protocol's
			// default.
			setServerPort(Integer.parseInt(strOld));
			removeModelProperty(".serverPort");
		}
		// This key uses a null default, unlike the others, so a legacy folder stored as an empty
		// string is still migrated and removed.
		strOld = (String) getModelProperty(".serverFolder", null);
		if (strOld != null)
		{
			setServerFolder(strOld);
			removeModelProperty(".serverFolder");
		}
		strOld = (String) getModelProperty(".leaveUnread", "");
		if (strOld.length() > 0)
		{
			setKeepReadFlag( "true".equals(strOld));
			removeModelProperty(".leaveUnread");
		}
	}

	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst)
	{
		// Appends to the caller's list without clearing it.
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.CONNECTION_FAILED);
		lst.add(WorkflowRuntimeError.SOURCE_NOT_FOUND);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}

	public String getAccountLogin()
	{
		return getModelProperty(P_USER, "");
	}

	public String getAccountPassword()
	{
		return getModelProperty(P_PASSWORD, "");
	}

	@Override
	public String getClassID()
	{
		return "system.source.email";
	}

	@Override
	public int getFolderFileCount(String strPath)
	{
		return 0;
	}
	
	public EmailProtocol getProtocol()
	{
		return EmailProtocol.getProtocol(getModelProperty(P_PROTOCOL, EmailProtocol.IMAP.getValue()));
	}
	
	public String getServerAddress()
	{
		return getModelProperty(P_SERVER_ADDRESS, "");
	}
	
	public String getServerFolder()
	{
		return getModelProperty(P_SERVER_FOLDER, "");
	}
	
	public int getServerPort()
	{
		// With no stored port, the fallback is the current protocol's default port, turned into
		// text and parsed back.
		return Integer.parseInt(getModelProperty(P_SERVER_PORT, "" + getProtocol().getDefaultPort()));
	}

	@Override
	public boolean hasFile(String strPath)
	{
		return false;
	}
	
	public boolean isKeepingReadFlag()
	{
		// Only the exact text "true" counts; a missing key or any other value reads as false.
		return "true".equals(getModelProperty(P_KEEP_READ_FLAG, "false"));
	}
	
	public boolean isTLS()
	{
		return "true".equals(getModelProperty(P_TLS, "false"));
	}
	
	public void setAccountLogin(String str)
	{
		setModelProperty(P_USER, str, false);
	}

	public void setAccountPassword(String str)
	{
		setModelProperty(P_PASSWORD, str, false);
	}

	public void setKeepReadFlag(boolean fKeep)
	{
		setModelProperty(P_KEEP_READ_FLAG, fKeep ? "true" : "false", false);
	}

	public void setProtocol(EmailProtocol type)
	{
		setModelProperty(P_PROTOCOL, type==null ? null : type.getValue(), false);
	}

	public void setServerAddress(String str)
	{
		setModelProperty(P_SERVER_ADDRESS, str, false);
	}

	public void setServerFolder(String str)
	{
		setModelProperty(SourceEmailModel.P_SERVER_FOLDER, str, false);
	}

	public void setServerPort(int iPort)
	{
		// A port of 0 or below is replaced by the current protocol's default, so set the protocol
		// before the port when changing both.
		setModelProperty(P_SERVER_PORT, "" + (iPort <= 0 ? getProtocol().getDefaultPort() : iPort), false);
	}

	public void setTLS(boolean fTLS)
	{
		setModelProperty(P_TLS, fTLS?"true":"false", false);
	}
}
