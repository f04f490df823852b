/*
 * Describes one IPTC field definition tied to a database row. Every setting is kept as a string
 * property and parsed on each read, with a fixed default when the property is absent. A
 * non-numeric stored value makes the numeric getters throw NumberFormatException.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

public class IPTCModel extends AVersionModel implements IDatabaseModel {

    private static final long  serialVersionUID  = 1L;

    public static final String P_DATABASE_DELETED = "databaseDeleted";
    public static final String P_DATABASE_ID      = "databaseID";
    public static final String P_REPEAT_COUNT     = "repeatCount";
    public static final String P_MIN_SIZE         = "minSize";
    public static final String P_MAX_SIZE         = "maxSize";
    public static final String P_FIELD            = "field";
    public static final String P_CUSTOM           = "custom";

    @Override
    public int getDatabaseID() {
        // An ID that was never set reads as -1.
        return Integer.parseInt(getModelProperty(P_DATABASE_ID, "-1"));
    }

    public int getField() {
        return Integer.parseInt(getModelProperty(P_FIELD, "-1"));
    }

    public long getMaxSize() {
        // With no stored value, the maximum size is 128 and the minimum size is 0.
        return Long.parseLong(getModelProperty(P_MAX_SIZE, "128"));
    }

    public long getMinSize() {
        return Long.parseLong(getModelProperty(P_MIN_SIZE, "0"));
    }

    public int getRepeatCount() {
        // With no stored value, the repeat count is 1.
        return Integer.parseInt(getModelProperty(P_REPEAT_COUNT, "1"));
    }

    public boolean isCustom() {
        // An unset flag reads as true. Only the exact text "true" counts, so "TRUE" or "yes" reads
        // as false.
        return "true".equals(getModelProperty(P_CUSTOM, "true"));
    }
    @Override
    public boolean isDatabaseDeleted() {
        return "true".equals(getModelProperty(P_DATABASE_DELETED, "false"));
    }

    public void setCustom(final boolean fCustom) {
        setModelProperty(P_CUSTOM, fCustom ? "true" : "false", false);
    }

    @Override
    public void setDatabaseDeleted(final boolean fDeleted) {
        setModelProperty(P_DATABASE_DELETED, fDeleted ? "true" : "false", false);
    }

    @Override
    public void setDatabaseID(final int iID) {
        // A negative ID is passed to the model as null rather than as text; IDs of 0 and above are
        // stored as decimal text.
        setModelProperty(P_DATABASE_ID, iID < 0 ? null : "" + iID, false);
    }

    public void setField(final int iField) {
        setModelProperty(P_FIELD, "" + iField, false);
    }

    public void setMaxSize(final long lSize) {
        setModelProperty(P_MAX_SIZE, "" + lSize, false);
    }

    public void setMinSize(final long lSize) {
        setModelProperty(P_MIN_SIZE, "" + lSize, false);
    }

    public void setRepeatCount(final int iCount) {
        setModelProperty(P_REPEAT_COUNT, "" + iCount, false);
    }

}
