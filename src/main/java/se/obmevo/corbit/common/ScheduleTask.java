/*
 * Maps each schedule task to the int stored for it. parseTask scans the constants in declaration
 * order for an equal value and falls back to NONE, so any number outside 0 to 5 means no
 * scheduling.
 */
package se.obmevo.corbit.common;

/**
 * The task of a {@link ScheduleModel}: how its interval is read when the next run is calculated.
 * The int value is what is stored in the <code>scheduleTask</code> property and in the legacy
 * <code>task</code> attribute.
 */
public enum ScheduleTask
{
   /** No scheduling; the next run is 0. */
   NONE( 0 ),

   /** The interval is a number of seconds. */
   SECONDLY( 1 ),

   /** The interval is a number of hours. */
   HOURLY( 2 ),

   /** The interval is a number of days; runs at the start time. */
   DAILY( 3 ),

   /** The interval is a number of weeks; runs at the start time on the selected days. */
   WEEKLY( 4 ),

   /** The source finds its items by itself (e.g. a watched folder); the next run is -1. */
   AUTOMATED( 5 );

   /**
    * Get the task with the given stored value.
    *
    * @param iValue The stored value.
    * @return The matching task, or {@link #NONE} if none matches; never <code>null</code>.
    */
   public static ScheduleTask parseTask( int iValue )
   {
      for ( ScheduleTask task : values() )
      {
         // A plain int comparison, so a null stored value cannot reach this method and each value
         // from 0 to 5 maps to exactly one task.
         if ( task.getValue() == iValue )
         {
            return task;
         }
      }
      // Reached for an out-of-range value, e.g. 9 or -1, which both give NONE. NONE makes the next
      // run 0, so an unknown task stops the scheduling rather than failing.
      return NONE;
   }

   /** The stored value. */
   private final int miValue;

   private ScheduleTask( int iValue )
   {
      miValue = iValue;
   }

   /**
    * Get the value stored in the model properties.
    *
    * @return The value.
    */
   public int getValue()
   {
      return miValue;
   }
}
