/*
 * Stores Portfolio server connection settings as string model properties and fills them from
 * layout input components. It also derives the scheme, address, port and login type from those
 * settings. getConnectionString joins every connection value, and isConnectionPropertyKey marks
 * which keys belong to the connection. Database ID and the deleted flag are kept alongside but are
 * not connection keys.
 */
package se.obmevo.corbit.common.portfolio;

import java.util.Arrays;

import se.obmevo.corbit.common.AGeneralTransferModel;
import se.obmevo.corbit.common.ICorbitCommonResource;
import se.obmevo.corbit.common.IDatabaseModel;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.LayoutTextAreaModel;
import se.obmevo.core.layout.LayoutTextFieldModel;

/**
 * The Database Resource Data Model for Portfolio Servers.
 */
public abstract class PortfolioServerModel
		extends AGeneralTransferModel
		implements IDatabaseModel, IPortfolioServerConnectionSource, ICorbitCommonResource {

	private static final long serialVersionUID = 1L;

	public static final String P_DATABASE_DELETED = "databaseDeleted";
	public static final String P_DATABASE_ID = "databaseID";
	public static final String P_HOST = "host";
	public static final String P_PORT = "port";
	public static final String P_USER = "user";
	public static final String P_PASSWORD = "pw-login";
	public static final String P_TOKEN = "token";

	/**
	 * These UIDs are matched against each layout component's input reference UID in
	 * applyTransferChange.
	 */
	public static final String INPUT_KEY_HOST = "portfolioServer.host";
	public static final String INPUT_KEY_PORT = "portfolioServer.port";
	public static final String INPUT_KEY_USER = "portfolioServer.user";
	public static final String INPUT_KEY_PASSWORD = "portfolioServer.password";
	public static final String INPUT_KEY_TOKEN = "portfolioServer.token";

	@Override
	public void applyTransferChange(ILayoutComponent<? extends ILayoutComponentModel> cmp) {
		// The superclass handles the change first; the switch then copies only the five Portfolio
		// inputs, and any other UID leaves these properties untouched.
		super.applyTransferChange(cmp);
		switch (cmp.getLayoutModel().getInputReferenceUID()) {
			case INPUT_KEY_HOST:
				setHost(((LayoutTextFieldModel) cmp.getLayoutModel()).getText());
				break;
			case INPUT_KEY_PASSWORD:
				setPortfolioPassword(((LayoutTextFieldModel) cmp.getLayoutModel()).getText());
				break;
			case INPUT_KEY_PORT:
				// The port comes from a text area model, unlike the other inputs, and non-numeric
				// text makes parseInt throw before the port is set.
				setPortfolioServerPort(
						Integer.parseInt(((LayoutTextAreaModel) cmp.getLayoutModel()).getText())
				);
				break;
			case INPUT_KEY_TOKEN:
				setPortfolioLoginAPIKey(((LayoutTextFieldModel) cmp.getLayoutModel()).getText());
				break;
			case INPUT_KEY_USER:
				setPortfolioUser(((LayoutTextFieldModel) cmp.getLayoutModel()).getText());
				break;
		}
	}

	public boolean canTestConnectionWithoutData() {
		return true;
	}

	@Override
	protected String getConnectionString() {
		return getHost()
				+ '-' + getPortfolioServerPort()
				+ '-' + getPortfolioLoginAPIKey()
				+ '-' + getPortfolioUser()
				+ '-' + getPortfolioPassword();
	}

	@Override
	public int getDatabaseID() {
		// -1 means no ID is stored, and it matches setDatabaseID passing null for negative IDs.
		return Integer.parseInt(getModelProperty(P_DATABASE_ID, "-1"));
	}

	public String getHost() {
		return getModelProperty(P_HOST, "");
	}

	@Override
	public String getPortfolioLoginAPIKey() {
		return getModelProperty(P_TOKEN, "");
	}

	@Override
	public PortfolioLoginType getPortfolioLoginType() {
		// Any non-empty user selects USER login, even when a token is also set; only an empty user
		// gives API.
		return getPortfolioUser().isEmpty()
				? PortfolioLoginType.API
				: PortfolioLoginType.USER;
	}

	@Override
	public String getPortfolioPassword() {
		return getModelProperty(P_PASSWORD, "");
	}

	@Override
	public String getPortfolioScheme() {
		String strHost = getHost();
		String strScheme = "http";
		if (strHost.indexOf("://") > 0) {
			strScheme = strHost.substring(0, strHost.indexOf("://"));
		}
		return strScheme;
	}

	@Override
	public String getPortfolioServerAddress() {
		String strHost = getHost();
		if (strHost.indexOf("://") > 0) {
			strHost = strHost.substring(strHost.indexOf("://") + "://".length());
		}
		return strHost;
	}

	@Override
	public int getPortfolioServerPort() {
		// 8090 is used when no port is stored; a stored non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(getModelProperty(P_PORT, "8090"));
	}

	@Override
	public String getPortfolioUser() {
		return getModelProperty(P_USER, "");
	}

	@Override
	public String getResourceType() {
		return "Portfolio Server";
	}

	@Override
	protected boolean isConnectionPropertyKey(String strKey) {
		// Only these five keys count as connection keys.
		return Arrays.asList(P_HOST, P_PORT, P_TOKEN, P_USER, P_PASSWORD)
				.contains(strKey);
	}

	@Override
	public boolean isDatabaseDeleted() {
		// Only the exact string "true" reads as deleted.
		return "true".equals(getModelProperty(P_DATABASE_DELETED, "false"));
	}

	@Override
	public void setDatabaseDeleted(boolean fDeleted) {
		setModelProperty(P_DATABASE_DELETED, fDeleted ? "true" : "false", false);
	}

	@Override
	public void setDatabaseID(int iID) {
		setModelProperty(P_DATABASE_ID, iID < 0 ? null : iID + "", false);
	}

	public void setHost(String strHost) {
		setModelProperty(P_HOST, strHost, false);
	}

	public void setPortfolioLoginAPIKey(String strToken) {
		setModelProperty(P_TOKEN, strToken, false);
	}

	public void setPortfolioPassword(String strPassword) {
		setModelProperty(P_PASSWORD, strPassword, false);
	}

	public void setPortfolioServerPort(int iPort) {
		// The port is stored as a decimal string so getPortfolioServerPort can parse it back.
		setModelProperty(P_PORT, iPort + "", false);
	}

	public void setPortfolioUser(String strUser) {
		setModelProperty(P_USER, strUser, false);
	}
}
