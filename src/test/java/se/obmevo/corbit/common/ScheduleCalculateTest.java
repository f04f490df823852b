/*
 * Exercises ScheduleModel.calculateNext for each ScheduleTask from fixed times, and the
 * SchedulePartModel "when" restrictions that narrow runs by hour, weekday, month and day of month.
 * Times are built in the local zone with Calendar, so the expected values follow the zone and,
 * where parts count from now, the current date. Each part restriction is written as XML and
 * attached to a NONE schedule, whose own next run is 0, so the part alone decides the result.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * The next run of a schedule for each task, from a fixed start time, and the
 * "when" restrictions of its parts (which count from now).
 */
public class ScheduleCalculateTest
{
   /**
    * Takes a 1-based month; clear() zeroes seconds and milliseconds, so results compare exactly.
    */
   private static long time( int iYear, int iMonth, int iDay, int iHour, int iMinute )
   {
      Calendar cal = Calendar.getInstance();
      cal.clear();
      cal.set( iYear, iMonth - 1, iDay, iHour, iMinute );
      return cal.getTimeInMillis();
   }

   /** Midnight iDays from today, optionally moved to the first of a later month. */
   private static long midnight( int iDays, int iMonths )
   {
      // Starts from now in the local zone; when iMonths > 0 the day is set to 1 before months are
      // added, so from a 31st adding one month lands on the first of the next month instead of a
      // clamped day.
      Calendar cal = Calendar.getInstance();
      cal.add( Calendar.DAY_OF_MONTH, iDays );
      if ( iMonths > 0 )
      {
         cal.set( Calendar.DAY_OF_MONTH, 1 );
         cal.add( Calendar.MONTH, iMonths );
      }
      cal.set( Calendar.HOUR_OF_DAY, 0 );
      cal.set( Calendar.MINUTE, 0 );
      cal.set( Calendar.SECOND, 0 );
      cal.set( Calendar.MILLISECOND, 0 );
      return cal.getTimeInMillis();
   }

   private static SchedulePartModel part( String strID, String strSetup )
   {
      SchedulePartModel part = new SchedulePartModel();
      // Wraps the setup in a when block holding one restriction with the given id.
      part.setWhenXML( "<when><restriction id=\"" + strID + "\"><value>" + strSetup + "</value></restriction></when>" );
      return part;
   }

   /** The next run of a schedule without a task of its own, i.e. of its one part. */
   private static long nextOfPart( SchedulePartModel part )
   {
      ScheduleModel schedule = new ScheduleModel( ScheduleTask.NONE );
      schedule.addSchedulePart( part );
      // Parts count from now, so this fixed start matters only to the schedule's own task.
      return schedule.calculateNext( time( 2026, 1, 1, 0, 0 ), "" );
   }

   @Test
   void eachTaskGivesItsNextRunFromAFixedTime() throws Exception
   {
      // SECONDLY with interval 60 adds 60,000 ms, turning 1,000,000 into 1,060,000; HOURLY with
      // interval 2 adds 7,200,000 ms.
      assertEquals( 1_060_000L, new ScheduleModel( ScheduleTask.SECONDLY ).setInterval( 60 ).calculateNext( 1_000_000L, "" ) );
      assertEquals( 1_000_000L + 2 * 3_600_000L,
            new ScheduleModel( ScheduleTask.HOURLY ).setInterval( 2 ).calculateNext( 1_000_000L, "" ) );
      // NONE yields 0 and AUTOMATED yields -1.
      assertEquals( 0L, new ScheduleModel( ScheduleTask.NONE ).calculateNext( 1_000_000L, "" ) );
      assertEquals( -1L, new ScheduleModel( ScheduleTask.AUTOMATED ).calculateNext( 1_000_000L, "" ) );

      ScheduleModel daily = new ScheduleModel( ScheduleTask.DAILY ).setInterval( 1 ).setStartTime( 12, 0 );
      // At 11:59 the 12:00 run is still ahead that day; at exactly 12:00 it counts as passed, so
      // the next run is the following day.
      assertEquals( time( 2026, 3, 10, 12, 0 ), daily.calculateNext( time( 2026, 3, 10, 11, 59 ), "" ) );
      assertEquals( time( 2026, 3, 11, 12, 0 ), daily.calculateNext( time( 2026, 3, 10, 12, 0 ), "" ) );
      // With interval 2, a time past 12:00 skips ahead two days.
      assertEquals( time( 2026, 3, 12, 12, 0 ), daily.setInterval( 2 ).calculateNext( time( 2026, 3, 10, 13, 30 ), "" ) );

      // weekly keeps to runs after the given time: with every day selected at 00:00 the next is tomorrow
      long lNow = System.currentTimeMillis();
      ScheduleModel weekly = new ScheduleModel( ScheduleTask.WEEKLY ).setInterval( 1 ).setStartTime( 0, 0 );
      // With no day selected, the weekly schedule has no next run and returns 0.
      assertEquals( 0L, weekly.calculateNext( lNow, "" ) );
      weekly.setSelectedDays( new boolean[] { true, true, true, true, true, true, true } );
      // With every day selected at 00:00, today's midnight has already passed, so the next run is
      // tomorrow's.
      assertEquals( midnight( 1, 0 ), weekly.calculateNext( lNow, "" ) );
      // Mon+Thu at 10:00 from a later Wednesday gives that week's Thursday; from its Friday, the next Monday
      weekly.setSelectedDays( new boolean[] { true, false, false, true } ).setStartTime( 10, 0 );
      // The array index counts weekdays from Monday, and the shorter array leaves the remaining
      // days unselected. From Wednesday 14:20 the next run is Thursday at 10:00; from Friday it is
      // Monday, three days later.
      assertEquals( time( 2027, 3, 11, 10, 0 ), weekly.calculateNext( time( 2027, 3, 10, 14, 20 ), "" ) );
      assertEquals( time( 2027, 3, 15, 10, 0 ), weekly.calculateNext( time( 2027, 3, 12, 14, 20 ), "" ) );

      // at startup a schedule that scans at activation runs now
      long lStartup = new ScheduleModel( ScheduleTask.HOURLY ).setInterval( 5 ).setScanAtActivation( true ).calculateNext( true );
      assertTrue( lStartup >= lNow && lStartup < lNow + 60_000L );

      // the task survives saving: a loaded schedule calculates the same
      ScheduleModel loaded = new ScheduleModel();
      // The schedule saved here is the daily one after its interval was set to 2, so the expected
      // run is two days ahead.
      loaded.setXML( daily.toXML() );
      assertEquals( time( 2026, 3, 12, 12, 0 ), loaded.calculateNext( time( 2026, 3, 10, 13, 30 ), "" ) );
   }

   @Test
   void partsRestrictTheRunToHoursDaysAndMonths()
   {
      // hour of day: a window opening two hours from now (to the minute)
      Calendar cal = Calendar.getInstance();
      // Seconds and milliseconds are cleared because the window is given only to the minute.
      cal.set( Calendar.SECOND, 0 );
      cal.set( Calendar.MILLISECOND, 0 );
      cal.add( Calendar.HOUR_OF_DAY, 2 );
      long lFrom = cal.getTimeInMillis();
      // The window spans one hour starting two hours ahead, and the next run is its start.
      String strFrom = String.format( "%02d:%02d", cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ) );
      cal.add( Calendar.HOUR_OF_DAY, 1 );
      String strTo = String.format( "%02d:%02d", cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ) );
      assertEquals( lFrom, nextOfPart( part( "hourOfDay", "<s from=\"" + strFrom + "\" to=\"" + strTo + "\"/>" ) ) );

      // day of week (day0 = Monday): only the weekday of the day after tomorrow
      cal = Calendar.getInstance();
      cal.add( Calendar.DAY_OF_MONTH, 2 );
      // Converts Calendar's Sunday = 1 numbering to day0 = Monday: Monday (2) gives (2+5)%7 = 0,
      // and Sunday (1) gives 6.
      int iDay = ( cal.get( Calendar.DAY_OF_WEEK ) + 5 ) % 7;
      assertEquals( midnight( 2, 0 ), nextOfPart( part( "dayOfWeek", "<s day" + iDay + "=\"true\"/>" ) ) );
      // a daily part so limited runs at its own time of that day
      SchedulePartModel daily = part( "dayOfWeek", "<s day" + iDay + "=\"true\"/>" );
      // Giving the part a DAILY task at 9:00 moves its run from midnight to 9:00 on the allowed
      // day.
      daily.setScheduleTask( ScheduleTask.DAILY ).setInterval( 1 ).setStartTime( 9, 0 );
      assertEquals( time( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ) + 1, cal.get( Calendar.DAY_OF_MONTH ), 9, 0 ), nextOfPart( daily ) );

      // month of year: only next month
      cal = Calendar.getInstance();
      // The day is set to 1 before the month is added so that no month is skipped from a 29th to a
      // 31st; iMonth is 1-based, the form the month attribute uses.
      cal.set( Calendar.DAY_OF_MONTH, 1 );
      cal.add( Calendar.MONTH, 1 );
      int iMonth = cal.get( Calendar.MONTH ) + 1;
      assertEquals( midnight( 0, 1 ), nextOfPart( part( "monthOfYear", "<s month" + iMonth + "=\"true\"/>" ) ) );

      // day of month: only the 31st, the next one from now (now itself on a 31st)
      long lNow = System.currentTimeMillis();
      long lNext = nextOfPart( part( "dayOfMonth", "<s date31=\"true\"/>" ) );
      cal = Calendar.getInstance();
      // On a 31st the allowed day is today, so the run is now.
      if ( cal.get( Calendar.DAY_OF_MONTH ) == 31 )
      {
         assertTrue( lNext >= lNow && lNext < lNow + 60_000L );
      }
      else
      {
         // Counts the days up to the next 31st, passing over months that have fewer days; iDays is
         // the offset handed to midnight.
         int iDays = 1;
         while ( true )
         {
            cal.add( Calendar.DAY_OF_MONTH, 1 );
            if ( cal.get( Calendar.DAY_OF_MONTH ) == 31 )
            {
               break;
            }
            iDays++;
         }
         assertEquals( midnight( iDays, 0 ), lNext );
      }

      // the earlier of the schedule's own run and its parts' runs wins
      ScheduleModel schedule = new ScheduleModel( ScheduleTask.SECONDLY ).setInterval( 60 );
      schedule.addSchedulePart( part( "monthOfYear", "<s month" + iMonth + "=\"true\"/>" ) );
      // The schedule's own run is 60 s ahead while the month part only allows next month, so the
      // own run is the earlier one.
      assertEquals( lNow + 60_000L, schedule.calculateNext( lNow, "" ) );
   }

   @Test
   void legacyScheduleXMLAndPartsAreLoaded() throws Exception
   {
      ScheduleModel withPart = new ScheduleModel( ScheduleTask.NONE );
      withPart.addSchedulePart( part( "monthOfYear", "<s month1=\"true\"/>" ) );
      // The raw list XML, read under its "xmllist-" key, serves as the legacy data below.
      String strListXML = withPart.getModelProperty( "xmllist-" + ScheduleModel.P_SCHEDULE_PARTS_LIST_XML, "" );
      assertTrue( strListXML.contains( "monthOfYear" ) );

      // parts stored under the legacy key are moved to the list when loaded
      ScheduleModel legacy = new ScheduleModel( ScheduleTask.NONE );
      // Stored under the legacy key so that the move on load can be checked.
      legacy.setModelProperty( "schedulePartsList", strListXML, false );
      ScheduleModel loaded = new ScheduleModel();
      loaded.setXML( legacy.toXML() );
      // The legacy key is emptied once its parts have moved to the list.
      assertEquals( "", loaded.getModelProperty( "schedulePartsList", "" ) );
      assertEquals( 1, loaded.getScheduleParts().size() );
      assertTrue( loaded.getScheduleParts().get( 0 ).getWhenXML().contains( "month1" ) );
   }
}
