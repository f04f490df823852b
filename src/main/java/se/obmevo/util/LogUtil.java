/*
 * Writes log records to java.util.logging loggers and builds the HTML blocks shown in the
 * application's logs. log builds its record with createRecord. wrapDiv wraps a message in an alert
 * and, for an exception, appends a collapsible block from wrapCollapsible, whose stack text comes
 * from formatStack. The level set by setLogLevel lives in one static field shared by all threads;
 * nothing here applies it to a logger.
 */
package se.obmevo.util;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logging to a given java.util.logging Logger, and the HTML blocks of the application's logs:
 * Bootstrap alerts (wrapDiv) and collapsible sections (wrapCollapsible).
 */
public final class LogUtil
{
   /**
    * Declared volatile, so a level set on one thread is seen by getLogLevel on any other.
    */
   private static volatile Level mlevel = Level.INFO;

   private LogUtil()
   {
   }

   /**
    * @return The application's log level (INFO until set).
    */
   public static Level getLogLevel()
   {
      return mlevel;
   }

   /**
    * @param level The application's log level.
    */
   public static void setLogLevel( Level level )
   {
      mlevel = level;
   }

   /**
    * Logs to the logger a record made by createRecord.
    *
    * @param logger The logger.
    * @param level The level.
    * @param rgobjParts The message parts and an optional Throwable.
    */
   public static void log( Logger logger, Level level, Object... rgobjParts )
   {
      // Returns before the message is built, so disabled levels cost no string work; logger must
      // not be null.
      if ( !logger.isLoggable( level ) )
      {
         return;
      }
      LogRecord record = createRecord( level, rgobjParts );
      // A record built directly has no logger name; setting it lets handlers and formatters show
      // which logger it went to.
      record.setLoggerName( logger.getName() );
      logger.log( record );
   }

   /**
    * @return A record whose message joins the parts that are not Throwables (null parts are left
    *         out) and whose cause is the last Throwable part.
    */
   public static LogRecord createRecord( Level level, Object... rgobjParts )
   {
      StringBuilder sb = new StringBuilder();
      Throwable t = null;
      if ( rgobjParts != null )
      {
         // Parts are joined with no separator: "Read ", 3, " files" and an exception give "Read 3
         // files" with that exception as the cause. A second Throwable replaces the first.
         for ( Object obj : rgobjParts )
         {
            if ( obj instanceof Throwable )
            {
               t = (Throwable) obj;
            }
            else if ( obj != null )
            {
               sb.append( obj );
            }
         }
      }
      LogRecord record = new LogRecord( level, sb.toString() );
      record.setThrown( t );
      return record;
   }

   /**
    * @return A collapsible block: a small button showing the title, which opens the body.
    */
   public static String wrapCollapsible( String strTitle, String strHtmlBody )
   {
      return wrapCollapsible( strTitle, strHtmlBody, null, null );
   }

   /**
    * @return A collapsible block whose body is followed by the cause's messages and stack frames.
    */
   public static String wrapCollapsible( String strTitle, String strHtmlBody, Throwable t )
   {
      return wrapCollapsible( strTitle, strHtmlBody, t, null );
   }

   /**
    * @param strButtonCss The Bootstrap button class, e.g. "btn-outline-danger"; null gives
    *           "btn-outline-secondary".
    * @return A collapsible block whose body is followed by the cause's messages and stack frames.
    */
   public static String wrapCollapsible( String strTitle, String strHtmlBody, Throwable t, String strButtonCss )
   {
      // A new random id for each block, so several blocks on one page open separately. The leading
      // "c" keeps the id from starting with a digit, which the "#id" target selector cannot
      // accept.
      String strID = "c" + UUID.randomUUID().toString().replace( "-", "" );
      StringBuilder sb = new StringBuilder();
      sb.append( "<div class=\"collapsible\">" );
      sb.append( "<button class=\"btn btn-sm " ).append( strButtonCss == null || strButtonCss.isEmpty() ? "btn-outline-secondary" : strButtonCss )
         .append( "\" type=\"button\" data-toggle=\"collapse\" data-target=\"#" ).append( strID )
         .append( "\" aria-expanded=\"false\" aria-controls=\"" ).append( strID ).append( "\">" )
         .append( strTitle == null ? "" : strTitle ).append( "</button>" );
      sb.append( "<div class=\"collapse\" id=\"" ).append( strID ).append( "\">" );
      sb.append( strHtmlBody == null ? "" : strHtmlBody );
      sb.append( formatStack( t ) );
      sb.append( "</div></div>" );
      return sb.toString();
   }

   /**
    * @return A Bootstrap alert of the level's class ("alert alert-info|warning|danger|light")
    *         holding the message, followed by a collapsible error block when t is not null.
    */
   public static String wrapDiv( Level level, String strHtmlMessage, Throwable t )
   {
      StringBuilder sb = new StringBuilder();
      sb.append( "<div class=\"" ).append( getLevelAlertClass( level ) ).append( "\" role=\"alert\">" )
         .append( strHtmlMessage == null ? "" : strHtmlMessage ).append( "</div>" );
      if ( t != null )
      {
         // The stack is passed as the body with a null cause, so it appears once rather than
         // twice. An IOException gives the button text "Error java.io.IOException" in the danger
         // style.
         sb.append( wrapCollapsible( "Error " + t.getClass().getName(), formatStack( t ), null, "btn-outline-danger" ) );
      }
      return sb.toString();
   }

   // INFO, WARNING and SEVERE have their own alert class; every other level is alert-light.
   private static String getLevelAlertClass( Level level )
   {
      String strExtra = "alert-light";
      if ( Level.INFO.equals( level ) )
      {
         strExtra = "alert-info";
      }
      else if ( Level.WARNING.equals( level ) )
      {
         strExtra = "alert-warning";
      }
      else if ( Level.SEVERE.equals( level ) )
      {
         strExtra = "alert-danger";
      }
      return "alert " + strExtra;
   }

   /**
    * @return The messages and stack frames of t and its causes as HTML lists; "" for null.
    */
   static String formatStack( Throwable t )
   {
      if ( t == null )
      {
         return "";
      }
      StringBuilder sb = new StringBuilder();
      Throwable tCur = t;
      int iDepth = 0;
      // At most 20 throwables are written, which also ends a chain of causes that loops back on
      // itself.
      while ( tCur != null && iDepth++ < 20 )
      {
         // String.valueOf turns a null message into "null". Messages and frames are HTML-escaped
         // because they can contain '<' or '&'.
         sb.append( "<strong>" ).append( StringUtil.htmlEscape( String.valueOf( tCur.getLocalizedMessage() ) ) ).append( "</strong>" );
         sb.append( "<ul>" );
         for ( StackTraceElement el : tCur.getStackTrace() )
         {
            sb.append( "<li>" ).append( StringUtil.htmlEscape( el.toString() ) ).append( "</li>" );
         }
         sb.append( "</ul>" );
         tCur = tCur.getCause();
         if ( tCur != null )
         {
            sb.append( "<br /><em>Caused by...</em>" );
         }
      }
      return sb.toString();
   }
}
