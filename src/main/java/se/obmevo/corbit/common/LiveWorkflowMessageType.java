package se.obmevo.corbit.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Enum live workflow message type.
 */
public enum LiveWorkflowMessageType {

    DOWNLOADS("downloads"), NEXT_SCAN("nextScan");

    public static LiveWorkflowMessageType parse(final String strValue) {
        for ( final LiveWorkflowMessageType state : LiveWorkflowMessageType.values()) {
            // A null or unknown value matches no constant, so null is returned.
            if (state.getValue().equals(strValue)) {
                return state;
            }
        }
        return null;
    }

    private String     mstrValue;
    /**
     * Enum constants are single shared instances, so this argument list is shared by every user of
     * the constant; LiveWorkflowModel.getMessageData refills it with the stored arguments on each read.
     */
    private List<String> mlstArg;

    private LiveWorkflowMessageType(final String strValue) {
        mstrValue = strValue;
    }

    public void addArgument( final String arg) {
        getArguments().add(arg);
    }

    public List<String> getArguments() {
        // The list is created lazily on first access, so getArguments never returns null.
        if ( mlstArg == null) {
            mlstArg = new ArrayList<>();
        }
        return mlstArg;
    }

    public String getValue() {
        return mstrValue;
    }

}
