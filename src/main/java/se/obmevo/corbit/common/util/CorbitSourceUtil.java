package se.obmevo.corbit.common.util;

import se.obmevo.corbit.common.IWSourceUtil;

/**
 * Static holder for the shared IWSourceUtil; getSourceUtil returns null until setSourceUtil has
 * been called.
 */
public class CorbitSourceUtil {
    private static IWSourceUtil      mutil;


    /**
     * @return the IWSourceUtil
     */
    public static IWSourceUtil getSourceUtil() {
        return CorbitSourceUtil.mutil;
    }

    /**
     * @param util the IWSourceUtil to set
     */
    public static void setSourceUtil(IWSourceUtil util) {
        CorbitSourceUtil.mutil = util;
    }
}
