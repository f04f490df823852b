/*
 * Stores the connection settings for a cargo server (host, port, path, user, password) and a
 * database ID and deleted flag, all as string properties. These are exposed through the
 * connection-source interface. Edits from layout input components arrive through
 * applyTransferChange, which routes each component by its input reference key to the matching
 * setter. The host may carry a scheme prefix, which getCargoScheme and getCargoServerAddress split
 * apart when read rather than storing it separately.
 */
package se.obmevo.corbit.common.cargo;

import java.util.Arrays;

import se.obmevo.corbit.common.AGeneralTransferModel;
import se.obmevo.corbit.common.ICorbitCommonResource;
import se.obmevo.corbit.common.IDatabaseModel;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.LayoutTextAreaModel;
import se.obmevo.core.layout.LayoutTextFieldModel;

public abstract class CargoServerModel extends AGeneralTransferModel //
		implements IDatabaseModel, ICargoServerConnectionSource, ICorbitCommonResource {

	private static final long serialVersionUID = 1L;

	public static final String P_DATABASE_DELETED = "databaseDeleted";
	public static final String P_DATABASE_ID = "databaseID";
	public static final String P_HOST = "host";
	public static final String P_PATH = "path";
	public static final String P_PORT = "port";
	public static final String P_USER = "user";
	public static final String P_PASSWORD = "pw-login";

	public static final String INPUT_KEY_HOST = "cargoServer.host";
	public static final String INPUT_KEY_PATH = "cargoServer.path";
	public static final String INPUT_KEY_PORT = "cargoServer.port";
	public static final String INPUT_KEY_USER = "cargoServer.user";
	public static final String INPUT_KEY_PASSWORD = "cargoServer.password";


	@Override
	public void applyTransferChange(ILayoutComponent<? extends ILayoutComponentModel> cmp) {
		// The parent handles the component first; a key that matches none of the cases below is
		// left to the parent alone.
		super.applyTransferChange(cmp);

		switch (cmp.getLayoutModel().getInputReferenceUID()) {
		case INPUT_KEY_HOST:
			setHost(((LayoutTextFieldModel) cmp.getLayoutModel()).getText());
			break;
		case INPUT_KEY_PATH:
			setCargoPath(((LayoutTextFieldModel) cmp.getLayoutModel()).getText());
			break;
		case INPUT_KEY_PORT:
			// The port text goes through Integer.parseInt, so non-numeric input throws
			// NumberFormatException and the stored port stays unchanged.
			setCargoServerPort(Integer.parseInt(((LayoutTextAreaModel) cmp.getLayoutModel()).getText()));
			break;
		case INPUT_KEY_USER:
			setCargoUser(((LayoutTextFieldModel) cmp.getLayoutModel()).getText());
			break;
		case INPUT_KEY_PASSWORD:
			setCargoPassword(((LayoutTextFieldModel) cmp.getLayoutModel()).getText());
			break;
		}
	}

	public boolean canTestConnectionWithoutData() {
		return true;
	}

	@Override
	public String getCargoPassword() {
		return getModelProperty(P_PASSWORD, "");
	}

	@Override
	public String getCargoPath() {
		return getModelProperty(P_PATH, "");
	}

	@Override
	public String getCargoScheme() {
		String strHost = getHost();
		String strScheme = "http";
		if (strHost.indexOf("://") > 0) {
			strScheme = strHost.substring(0, strHost.indexOf("://"));
		}
		return strScheme;
	}

	@Override
	public String getCargoServerAddress() {
		String strHost = getHost();
		// Drops everything up to and including the first "://"; a host without that separator is
		// returned as stored.
		if (strHost.indexOf("://") > 0) {
			strHost = strHost.substring(strHost.indexOf("://") + 3);
		}
		return strHost;
	}

	@Override
	public int getCargoServerPort() {
		// Defaults to 80 when no port is stored; stored text that is not an integer makes this
		// throw NumberFormatException.
		return Integer.parseInt(getModelProperty(P_PORT, "80"));
	}

	@Override
	public String getCargoUser() {
		return getModelProperty(P_USER, "");
	}

	@Override
	protected String getConnectionString() {
		// Joins the five connection settings with "-" between them; isConnectionPropertyKey
		// reports the same five keys, so the two methods must list the same settings.
		return getHost() + "-" + getCargoServerPort() + "-" + getCargoPath() + "-" + getCargoUser() + "-"
				+ getCargoPassword();
	}

	@Override
	public int getDatabaseID() {
		return Integer.parseInt(getModelProperty(P_DATABASE_ID, "-1"));
	}

	public String getHost() {
		return getModelProperty(P_HOST, "");
	}

	@Override
	public String getResourceType() {
		return "Cargo Server";
	}

	@Override
	protected boolean isConnectionPropertyKey(String strKey) {
		return Arrays.asList(P_HOST, P_PORT, P_PATH, P_USER, P_PASSWORD).contains(strKey);
	}

	@Override
	public boolean isDatabaseDeleted() {
		return "true".equals(getModelProperty(P_DATABASE_DELETED, "false"));
	}

	public void setCargoPassword(String strPassword) {
		setModelProperty(P_PASSWORD, strPassword, false);
	}

	public void setCargoPath(String strPath) {
		setModelProperty(P_PATH, strPath, false);
	}

	public void setCargoServerPort(int iPort) {
		setModelProperty(P_PORT, iPort + "", false);
	}

	public void setCargoUser(String strUser) {
		setModelProperty(P_USER, strUser, false);
	}

	@Override
	public void setDatabaseDeleted(boolean fDeleted) {
		setModelProperty(P_DATABASE_DELETED, fDeleted ? "true" : "false", false);
	}

	@Override
	public void setDatabaseID(int iID) {
		// Negative IDs are stored as null rather than as text.
		setModelProperty(P_DATABASE_ID, iID < 0 ? null : (iID + ""), false);
	}

	public void setHost(String strHost) {
		setModelProperty(P_HOST, strHost, false);
	}

}
