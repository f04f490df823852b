/*
 * Keeps one user's name, login, password, role, e-mail and database bookkeeping as string
 * properties of AVersionModel under the P_ keys. Getters read with defaults, and setters write
 * through setModelProperty with false as the third argument. compare() orders users by one of four
 * COMPARE_ fields and hands any other ID to the superclass.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;
import se.obmevo.core.IComparableSetupModel;

public class CorbitUserModel extends AVersionModel implements IDatabaseModel {

	private static final long serialVersionUID = 1L;

	public static final String COMPARE_NAME = "name";
	public static final String COMPARE_USER_ACCOUNT = "user.account";
	public static final String COMPARE_EMAIL = "user.email";
	public static final String COMPARE_USER_ROLE = "user.role";
	

	public static final String P_DATABASE_DELETED = "databaseDeleted";
	public static final String P_DATABASE_ID = "databaseID";
	
	public static final String P_LOGIN = "login";
	public static final String P_PASSWORD = "pw-login";
	public static final String P_ROLE = "role";
	public static final String P_EMAIL = "email";
	
	@Override
	public int compare(String strCompareID, IComparableSetupModel<?> mod) {
		
		switch (strCompareID) {
		case COMPARE_NAME:
			// Each case returns -1 when mod is null. Otherwise it compares mod's value against
			// this one's, which is the reverse of this.compareTo(mod): "Ann" here and "Bob" in mod
			// give "Bob".compareTo("Ann") = 1. An argument that is not a CorbitUserModel throws
			// ClassCastException.
			return (mod==null)?-1:((CorbitUserModel)mod).getName().compareTo(this.getName());
		case COMPARE_USER_ACCOUNT:
			return (mod==null)?-1:((CorbitUserModel)mod).getLogin().compareTo(this.getLogin());
		case COMPARE_EMAIL:
			return (mod==null)?-1:((CorbitUserModel)mod).getEmail().compareTo(this.getEmail());
		case COMPARE_USER_ROLE:
			// Roles are compared by their getValue() results, not by enum order.
			return (mod==null)?-1:((CorbitUserModel)mod).getRole().getValue().compareTo(this.getRole().getValue());
		default:
			break;
		}
		
		return super.compare(strCompareID, mod);
	}
	
	
	@Override
	public int getDatabaseID() {
		// With no stored ID the default "-1" parses to -1; a stored non-numeric value makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(getModelProperty(P_DATABASE_ID, "-1"));
	}


	public String getEmail() {
		return getModelProperty(P_EMAIL, "");
	}

	public String getLogin() {
		return getModelProperty(P_LOGIN, "");
	}

	public String getPassword() {
		return getModelProperty(P_PASSWORD, "");
	}

	public CorbitUserRole getRole() {
		// With no stored role, READ's value is what gets parsed.
		return CorbitUserRole.parse(getModelProperty(P_ROLE, CorbitUserRole.READ.getValue()));
	}

	@Override
	public boolean isDatabaseDeleted() {
		// Only the exact text "true" counts as deleted; any other stored text reads as false.
		return "true".equals(getModelProperty(P_DATABASE_DELETED, "false"));
	}

	@Override
	public void setDatabaseDeleted(boolean fDeleted) {
		setModelProperty(P_DATABASE_DELETED, fDeleted ? "true" : "false", false);
	}
	
	@Override
	public void setDatabaseID(int iID) {
		// A negative ID is stored as null rather than as a number.
		setModelProperty(P_DATABASE_ID, iID < 0 ? null : iID + "", false);
	}

	public void setEmail(String email) {
		setModelProperty(P_EMAIL, email, false);
	}

	public void setLogin(String login) {
		setModelProperty(P_LOGIN, login, false);
	}

	public void setPassword(String strPassword) {
		setModelProperty(P_PASSWORD, strPassword, false);
	}
	
	public void setRole(CorbitUserRole role) {
		// role must not be null, because getValue() is called on it.
		setModelProperty(P_ROLE, role.getValue(), false);
	}

}
