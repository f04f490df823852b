/*
 * Formats a time as text with a SimpleDateFormat-style pattern, using Commons Lang
 * DateFormatUtils.
 */
package se.obmevo.util;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Common formatting helpers.
 */
public final class CommonUtil
{
   private CommonUtil()
   {
   }

   /**
    * @param strPattern A SimpleDateFormat pattern.
    * @return The current time formatted in the default time zone.
    */
   public static String getTime( String strPattern )
   {
      // Reads the clock once and delegates, so both overloads format in the same way.
      return getTime( System.currentTimeMillis(), strPattern );
   }

   /**
    * @param lMillis The time in milliseconds since the epoch.
    * @param strPattern A SimpleDateFormat pattern.
    * @return The time formatted in the default time zone.
    */
   public static String getTime( long lMillis, String strPattern )
   {
      // Uses the JVM's default time zone and locale, so the same millis can give different text on
      // other machines: 0 with pattern "HH" gives "01" in a zone one hour east of UTC.
      return DateFormatUtils.format( lMillis, strPattern );
   }
}
