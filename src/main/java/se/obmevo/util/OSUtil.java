/*
 * Reports the operating system from Commons Lang SystemUtils flags, which are read once from the
 * os.name property when SystemUtils loads.
 */
package se.obmevo.util;

import org.apache.commons.lang3.SystemUtils;

/**
 * Tells which operating system the JVM runs on.
 */
public final class OSUtil
{
   private OSUtil()
   {
   }

   public static boolean isLinux()
   {
      return SystemUtils.IS_OS_LINUX;
   }

   public static boolean isMacOSX()
   {
      return SystemUtils.IS_OS_MAC_OSX;
   }

   public static boolean isWindows()
   {
      return SystemUtils.IS_OS_WINDOWS;
   }
}
