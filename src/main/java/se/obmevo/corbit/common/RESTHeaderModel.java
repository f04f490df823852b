/*
 * Holds one key/value header entry along with its database id and deleted flag, all stored as
 * string model properties. The two-argument constructor fills the key and value after the default
 * construction has run.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

public class RESTHeaderModel extends AVersionModel implements IDatabaseModel {

    private static final long serialVersionUID = 1L;

    // **********************************
    // **** Parameters
    // **********************************
    public static final String P_DATABASE_DELETED = "databaseDeleted";
    public static final String P_DATABASE_ID = "databaseID";
    public static final String P_KEY = "key";
    public static final String P_VALUE = "value";

    /**
     * Constructor.
     */
    public RESTHeaderModel() {
        super();
    }

    /**
     * Constructor.
     */
    public RESTHeaderModel(String strKey, String strValue) {
        // this() runs first so that the base model is initialised before any property is set.
        this();
        setKey(strKey);
        setValue(strValue);
    }

    // **********************************
    // **** IDatabaseModel
    // **********************************

    @Override
    public int getDatabaseID() {
        // -1 is the fallback. setDatabaseID stores null for any negative id.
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
        // Only the exact text "true" reads as deleted. The setter writes "true" or "false" only.
        return "true".equals(getModelProperty(P_DATABASE_DELETED, "false"));
    }

    @Override
    public void setDatabaseDeleted(boolean fDeleted) {
        setModelProperty(P_DATABASE_DELETED, fDeleted ? "true" : "false", false);
    }

    @Override
    public void setDatabaseID(int iID) {
        setModelProperty(P_DATABASE_ID, (iID < 0) ? null : ("" + iID), false);
    }

    public void setKey(String strKey) {
        setModelProperty(P_KEY, strKey, false);
    }

    public void setValue(String strValue) {
        setModelProperty(P_VALUE, strValue, false);
    }
}
