/*
 * Turns log records into HTML for a log file. getHead writes the document head with its CSS only
 * when the file was empty on opening, so adding to an existing file adds entries without a second
 * head. format builds one div per record, and its classes pick the style from the CSS. The message
 * is inserted as markup, and only a stack trace is escaped.
 */
package se.obmevo.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Formats log records as an HTML log file: a head with the CSS of getDefaultStyles, then one div
 * per record with its time, level and message. Messages are HTML and are written as they are; a
 * thrown cause is added as an escaped stack trace.
 */
public class LLogFileFormatter extends Formatter
{
   public LLogFileFormatter()
   {
      super();
   }

   /**
    * @return The CSS of the log file. Each entry has the class "entry" and the lower-case name of
    *         its level ("severe", "warning", "info", "fine", ...).
    */
   protected String getDefaultStyles()
   {
      // The selectors match the lower-case level names that format writes as classes. A custom
      // level with any other name gets only the "entry" style.
      return "body { font-family: sans-serif; font-size: 12px; }"
         + " .entry { border-bottom: 1px solid #e0e0e0; padding: 2px; }"
         + " .time { color: #808080; margin-right: 6px; }"
         + " .severe { background-color: #f8d7da; }"
         + " .warning { background-color: #fff3cd; }"
         + " .info { background-color: #ffffff; }"
         + " .config, .fine, .finer, .finest { color: #505050; }"
         + " pre.stack { color: #a00000; }";
   }

   @Override
   public String getHead( Handler handler )
   {
      // A file that already holds entries gets no second head.
      if ( handler instanceof LogFileHandler && ( (LogFileHandler) handler ).isAppending() )
      {
         return "";
      }
      return new StringBuilder().append( "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\" /><style>" )
         .append( getDefaultStyles() ).append( "</style></head><body>\n" ).toString();
   }

   @Override
   public String format( LogRecord record )
   {
      Level level = record.getLevel();
      StringBuilder sb = new StringBuilder();
      // For example, Level.WARNING gives the classes "entry warning", which picks up the .warning
      // background.
      sb.append( "<div class=\"entry " ).append( level.getName().toLowerCase() ).append( "\">" );
      // DateFormatUtils formats the record time in the JVM's default time zone, down to
      // milliseconds.
      sb.append( "<span class=\"time\">" ).append( DateFormatUtils.format( record.getMillis(), "yyyy-MM-dd HH:mm:ss.SSS" ) )
         .append( "</span>" );
      sb.append( "<span class=\"level\">" ).append( level.getName() ).append( "</span> " );
      // formatMessage fills in the record's parameters. The result is not escaped, so any HTML in
      // the message is rendered.
      sb.append( formatMessage( record ) );
      if ( record.getThrown() != null )
      {
         StringWriter sw = new StringWriter();
         record.getThrown().printStackTrace( new PrintWriter( sw ) );
         // The stack trace is escaped so that characters such as < or & in exception messages
         // cannot break the page.
         sb.append( "<pre class=\"stack\">" ).append( StringEscapeUtils.escapeHtml4( sw.toString() ) ).append( "</pre>" );
      }
      sb.append( "</div>\n" );
      return sb.toString();
   }
}
