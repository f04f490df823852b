/*
 * A plain key and value pair kept as string properties of the versioned model. The getters return
 * the empty string when the property is absent.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

public class KeyValueModel extends AVersionModel {

    private static final long  serialVersionUID  = 1L;

    public static final String P_KEY             = "key";
    public static final String P_VALUE           = "value";

    public String getKey() {
        return getModelProperty(P_KEY, "");
    }

    public String getValue() {
        return getModelProperty(P_VALUE, "");
    }

    public void setKey(final String str) {
        setModelProperty(P_KEY, str, false);
    }

    public void setValue(final String str) {
        setModelProperty(P_VALUE, str, false);
    }
}
