/*
 * Filters messages by one shared level and sends them either to a named java.util.logging Logger
 * or to a LogFileHandler for each log ID. Both log methods check isLogging first. The per-ID
 * method finds or opens its handler while holding the map's lock and publishes after letting it
 * go. closeLogger removes and closes a handler, so the next message for that ID reopens the file.
 * setLogLevel keeps this manager's level and the Logger's level in step.
 */
package se.obmevo.log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import se.obmevo.core.LUtil;

/**
 * Keeps the application's log level, writes the main log to a java.util.logging Logger, and keeps
 * one log file per log ID (opened on first use, kept until closeLogger). Only messages at or above
 * the log level are written.
 */
public abstract class ALogManager
{
   /**
    * volatile, because isLogging reads it without any lock.
    */
   private volatile Level mlevel;
   private final String mstrLoggerName;
   /**
    * Guarded by synchronizing on the map itself. Entries are added by log and removed by
    * closeLogger.
    */
   private final Map<String, LogFileHandler> mmapHandlers = new HashMap<String, LogFileHandler>();

   /**
    * @param level The initial log level.
    * @param strLoggerName The name of the Logger that gets the main log ("" is the root logger).
    */
   protected ALogManager( Level level, String strLoggerName )
   {
      mlevel = level;
      mstrLoggerName = strLoggerName;
   }

   /**
    * Closes the log file of a log ID; a later message for it opens the file again.
    */
   public void closeLogger( String strLogID )
   {
      LogFileHandler handler;
      synchronized ( mmapHandlers )
      {
         // The handler is removed while the lock is held but closed after it is released, so
         // closing the file does not block other threads logging.
         handler = mmapHandlers.remove( strLogID );
      }
      if ( handler != null )
      {
         handler.close();
      }
   }

   public Level getLogLevel()
   {
      return mlevel;
   }

   // The Logger that gets the main log.
   private Logger getLogger()
   {
      return Logger.getLogger( mstrLoggerName );
   }

   /**
    * @return true if a message of this level is written.
    */
   public boolean isLogging( Level level )
   {
      Level levelCur = mlevel;
      // OFF has the highest intValue, so without the first test a message logged at level OFF
      // would still pass. For example, with the level at INFO (800), WARNING (900) is written and
      // FINE (500) is not.
      return levelCur.intValue() != Level.OFF.intValue() && level.intValue() >= levelCur.intValue();
   }

   /**
    * Writes to the main log.
    */
   public void log( Level level, String strMessage, Throwable t )
   {
      if ( !isLogging( level ) )
      {
         return;
      }
      LogRecord record = new LogRecord( level, strMessage );
      record.setThrown( t );
      record.setLoggerName( mstrLoggerName );
      Logger logger = getLogger();
      // The Logger's own level is checked again, because it can differ from mlevel.
      if ( logger.isLoggable( level ) )
      {
         logger.log( record );
      }
   }

   /**
    * Writes to the log file of a log ID, folder/fileName, opening it on first use. A relative folder
    * is taken under LUtil.getLogFolder().
    */
   public void log( String strLogID, String strFolder, String strFileName, Level level, String strMessage, Throwable t )
   {
      if ( !isLogging( level ) )
      {
         return;
      }
      LogFileHandler handler;
      synchronized ( mmapHandlers )
      {
         handler = mmapHandlers.get( strLogID );
         if ( handler == null )
         {
            try
            {
               // resolve returns an absolute strFolder unchanged, while a relative one such as
               // "jobs" ends up as the log folder's "jobs" subfolder holding strFileName.
               handler = new LogFileHandler( new File( LUtil.getLogFolder().toPath().resolve( strFolder ).toFile(), strFileName ) );
            }
            catch ( IOException e )
            {
               // The failure goes to the main log and the message is dropped. Nothing is stored in
               // the map, so the next message for this ID tries to open the file again.
               log( Level.WARNING, "Could not open log file " + strFileName + " in " + strFolder, e );
               return;
            }
            mmapHandlers.put( strLogID, handler );
         }
      }
      LogRecord record = new LogRecord( level, strMessage );
      record.setThrown( t );
      // The log ID is used as the logger name, so every record in the file is tagged with its ID.
      record.setLoggerName( strLogID );
      // Publishing happens outside the map's lock. LogFileHandler.publish is synchronized itself,
      // so records to one file do not interleave.
      handler.publish( record );
   }

   /**
    * Sets the log level by its name ("INFO", "fine", "800" ...), of this manager and of the main
    * log's Logger; an unknown name leaves the level unchanged.
    */
   public void setLogLevel( String strLogLevel )
   {
      try
      {
         // Level.parse accepts names and numbers. Trimming and upper-casing let " fine " match
         // FINE, and "800" gives INFO.
         mlevel = Level.parse( strLogLevel.trim().toUpperCase( java.util.Locale.ROOT ) );
         getLogger().setLevel( mlevel );
      }
      catch ( IllegalArgumentException e )
      {
         // keeps the current level
      }
   }
}
