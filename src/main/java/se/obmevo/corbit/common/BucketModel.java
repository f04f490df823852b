/*
 * Key/value pair kept as string model properties, with a database ID and a deleted flag stored
 * alongside. Equality and hashing look only at the key, so two buckets with the same key but
 * different values count as the same entry in sets and maps.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

public class BucketModel extends AVersionModel implements IDatabaseModel {
	private static final long serialVersionUID = 1L;
	public static final String P_DATABASE_DELETED = "databaseDeleted";
	public static final String P_DATABASE_ID = "databaseID";
	public static final String P_KEY = "key";
	public static final String P_VALUE = "value";

	public BucketModel() {
	}

	public BucketModel(String strKey, String strValue) {
		this();
		setKey(strKey);
		setValue(strValue);
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof BucketModel) {
			if (((BucketModel) o).getKey().equals(getKey())) {
				return true;
			}
		}

		return false;
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	@Override
	public int getDatabaseID() {
		// The ID is parsed from its stored text, and a missing ID reads as the default -1.
		return Integer.parseInt(getModelProperty(P_DATABASE_ID, "-1"));
	}

	public String getKey() {
		return getModelProperty(P_KEY, "");
	}

	public String getValue() {
		return getModelProperty(P_VALUE, "");
	}

	@Override
	public boolean isDatabaseDeleted() {
		// Only the exact text "true" counts as deleted.
		return "true".equals(getModelProperty(P_DATABASE_DELETED, "false"));
	}

	@Override
	public void setDatabaseDeleted(boolean fDeleted) {
		setModelProperty(P_DATABASE_DELETED, fDeleted ? "true" : "false", false);
	}

	@Override
	public void setDatabaseID(int iID) {
		// A negative ID is passed on as null rather than as its digits.
		setModelProperty(P_DATABASE_ID, iID < 0 ? null : iID + "", false);
	}

	public void setKey(String strKey) {
		setModelProperty(P_KEY, strKey, false);
	}

	public void setValue(String str) {
		setModelProperty(P_VALUE, str, false);
	}
}
