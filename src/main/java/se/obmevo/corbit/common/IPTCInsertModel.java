/*
 * One IPTC field, a value for it and an edit option. All three are kept as string properties of
 * the versioned model and converted on each read.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.AVersionModel;

public class IPTCInsertModel extends AVersionModel {

    private static final long   serialVersionUID = 1L;

    public static final String  P_IPTC_FIELD     = "IPTCField";
    public static final String  P_VALUE          = "value";
    public static final String  P_EDIT_OPTION    = "editOption";

    public IPTCInsertModel() {
        super();
    }

    /**
     * this() runs first so the base model is set up before the three setters write their
     * properties.
     */
    public IPTCInsertModel(final int iIPTCField, final String strValue, final IPTCEditOption edit) {
        this();
        setIPTCField(iIPTCField);
        setValue(strValue);
        setEditOption(edit);
    }

    public IPTCEditOption getEditOption() {
        // When no edit option is stored, the text of REPLACE is parsed, so REPLACE is the result.
        return IPTCEditOption.parse(getModelProperty(P_EDIT_OPTION, IPTCEditOption.REPLACE.getValue()));
    }

    public int getIPTCField() {
        return Integer.parseInt(getModelProperty(P_IPTC_FIELD, "-1"));
    }

    public String getValue() {
        return getModelProperty(P_VALUE, "");
    }

    public void setEditOption(IPTCEditOption option) {
        // A null option is stored as REPLACE's text, so reads never see a missing option after
        // this call.
        setModelProperty(P_EDIT_OPTION, option == null ? IPTCEditOption.REPLACE.getValue() : option.getValue(), false);
    }

    public void setIPTCField(final int iField) {
        setModelProperty(P_IPTC_FIELD, "" + iField, false);
    }

    public void setValue(final String str) {
        setModelProperty(P_VALUE, str, false);
    }
}
