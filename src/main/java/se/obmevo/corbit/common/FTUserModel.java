package se.obmevo.corbit.common;

import se.obmevo.IUserModel;
import se.obmevo.core.AVersionModel;
import se.obmevo.util.StringUtil;

/**
 * The ID is kept as a string property and parsed on read; the password is stored only in encoded
 * form.
 */
public class FTUserModel extends AVersionModel implements IUserModel {
	private static final long serialVersionUID = 1L;

	public static final String PROP_ID = "id"; //$NON-NLS-1$
	public static final String PROP_EMAIL = "email"; //$NON-NLS-1$
	public static final String PROP_LOGIN = "login"; //$NON-NLS-1$
	public static final String PROP_PASSWORD = "password"; //$NON-NLS-1$
	public static final String PROP_NAME = "name"; //$NON-NLS-1$

	public FTUserModel(final int iID, final String strUID) {
		super();

		// Stored as text, e.g. 42 becomes "42"; getID parses it back.
		setModelProperty(PROP_ID, "" + iID, false); //$NON-NLS-1$
		setUID(strUID);
	}

	/**
	 * @return The user's email address
	 */
	public String getEmail() {
		return getModelProperty(PROP_EMAIL, ""); //$NON-NLS-1$
	}

	/**
	 * @return The user ID
	 */
	public int getID() {
		// Falls back to -1 when no ID property is present; a non-numeric value makes parseInt
		// throw.
		return Integer.parseInt(getModelProperty(PROP_ID, "-1")); //$NON-NLS-1$
	}

	/**
	 * @return The user's login name
	 */
	public String getLogin() {
		return getModelProperty(PROP_LOGIN, ""); //$NON-NLS-1$
	}

	/**
	 * @return The user's full name
	 */
	@Override
	public String getName() {
		return getModelProperty(PROP_NAME, ""); //$NON-NLS-1$
	}

	/**
	 * @return The user's name for log purposes - Full name (ID)
	 */
	public String toLogString() {
		// Example: name "Admin" and ID 42 give "Admin (42)".
		return getName() + " (" + getID() + ")";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
	}

	/**
	 * @return The user's password
	 */
	public String getPassword() {
		// Decodes the value that setPassword encoded.
		return StringUtil.decodePassword(getModelProperty(PROP_PASSWORD, "")); //$NON-NLS-1$
	}

	/**
	 * Set the user's email address
	 * @param strEmail The user's email address
	 */
	public void setEmail(final String strEmail) {
		setModelProperty(PROP_EMAIL, strEmail, false);
	}

	/**
	 * Set the user's name
	 * @param strName The user's name
	 */
	@Override
	public void setName(final String strName) {
		setModelProperty(PROP_NAME, strName, false);
	}

	/**
	 * Set the user's login
	 * @param strLogin The user's login name
	 */
	public void setLogin(final String strLogin) {
		setModelProperty(PROP_LOGIN, strLogin, false);
	}

	/**
	 * Set the user's password
	 * @param strPassword The user's password
	 */
	public void setPassword(final String strPassword) {
		// Encoded before storing, so the raw property never holds the plain text.
		setModelProperty(PROP_PASSWORD, StringUtil.encodePassword(strPassword), false);
	}
}
