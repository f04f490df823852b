/*
 * Holds one process-wide IWComponentUtil in a static field. The getter returns null until the
 * setter is called, and CorbitWorkflowMapUtil uses this instance to look up component models.
 */
package se.obmevo.corbit.common.util;

import se.obmevo.corbit.common.IWComponentUtil;

public class CorbitWorkflowComponentUtil {
    private static IWComponentUtil       mutil;


    /**
     * @return the IWComponentUtil
     */
    public static IWComponentUtil getWorkflowComponentUtil() {
        return CorbitWorkflowComponentUtil.mutil;
    }

    /**
     * @param util the IWComponentUtil to set
     */
    public static void setWorkflowComponentUtil(IWComponentUtil util) {
        CorbitWorkflowComponentUtil.mutil = util;
    }
}
