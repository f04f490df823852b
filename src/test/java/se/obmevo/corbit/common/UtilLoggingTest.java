/*
 * Checks the logging classes reached through LogListener. Two in-memory loggers build HTML and
 * track warning and error flags. FTLogger writes a per-job HTML file and stream logs under the
 * App.logFolder setting, AdvancedLogger passes records to a java.util.logging Logger, and
 * CorbitLoggerManager filters file output by its level. Several tests change global state (LUtil's
 * log manager and settings, LogUtil's level and the root logger's level), and restore puts it back
 * after each test.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.LogListener;
import se.obmevo.core.LUtil;
import se.obmevo.corbit.common.util.CorbitLoggerManager;
import se.obmevo.util.LogUtil;

/**
 * The logging jobs: in-memory HTML loggers, FTLogger and AdvancedLogger through LogListener, and
 * CorbitLoggerManager writing log files at a chosen level.
 */
class UtilLoggingTest
{
   /**
    * JUnit creates this folder for each test and deletes it afterwards; log files and logFolder
    * point into it.
    */
   @TempDir
   Path mpathTmp;

   @AfterEach
   void restore()
   {
      // Undoes every global change a test may have made, putting LogUtil and the root logger back
      // at INFO so that levels do not carry into the next test.
      LUtil.setLogManager( null );
      LUtil.put( "App.logFolder", null );
      LogUtil.setLogLevel( Level.INFO );
      Logger.getLogger( "" ).setLevel( Level.INFO );
   }

   private static int count( String str, String strPart )
   {
      // Limit -1 keeps trailing empty strings, so a match at the very end still counts: "a<li"
      // splits into two pieces, giving a count of 1.
      return str.split( Pattern.quote( strPart ), -1 ).length - 1;
   }

   @Test
   void temporaryLoggersCollectHtmlWithFlags()
   {
      // The logger is used through its LogListener interface as well as directly.
      TemporaryDefaultLogger logDefault = new TemporaryDefaultLogger();
      LogListener log = logDefault;
      log.log( Level.INFO, "<b>started</b>" );
      assertFalse( logDefault.hasWarning() );
      assertFalse( logDefault.hasError() );
      // A WARNING sets only the warning flag; the SEVERE below then sets the error flag.
      log.log( Level.WARNING, "careful" );
      assertTrue( logDefault.hasWarning() );
      assertFalse( logDefault.hasError() );
      // The exception carries a cause, so the log shows a "Caused by..." entry for the inner
      // message.
      log.log( Level.SEVERE, "failed", new IllegalStateException( "outer", new java.io.IOException( "inner" ) ) );
      logDefault.log( "plain" );
      assertTrue( logDefault.hasError() );

      String strLog = logDefault.getLog();
      // Each entry is an alert div whose class follows the level: INFO gives info, WARNING warning
      // and SEVERE danger. The li checks below require every opened list item to be closed.
      assertTrue( strLog.startsWith( "<div class=\"alert alert-info\" role=\"alert\"><b>started</b></div>" ), strLog );
      assertTrue( strLog.contains( "<div class=\"alert alert-warning\" role=\"alert\">careful</div>" ) );
      assertTrue( strLog.contains( "<div class=\"alert alert-danger\" role=\"alert\">failed</div>" ) );
      // the default level FINE has the light style
      assertTrue( strLog.endsWith( "<div class=\"alert alert-light\" role=\"alert\">plain</div>" ), strLog );
      // the error: a danger-styled collapsible titled with the outer class, holding both messages
      assertTrue( strLog.contains( "btn-outline-danger" ) );
      assertTrue( strLog.contains( "Error java.lang.IllegalStateException" ) );
      assertTrue( strLog.contains( "<strong>outer</strong>" ) && strLog.contains( "<em>Caused by...</em><strong>inner</strong>" ) );
      // each opened list item is closed, and no item is closed that was not opened
      assertEquals( count( strLog, "<li" ), count( strLog, "</li>" ) );

      TemporaryULLogger logUL = new TemporaryULLogger();
      logUL.log( Level.FINE, "one" );
      logUL.log( Level.WARNING, "two" );
      assertTrue( logUL.hasWarning() );
      assertFalse( logUL.hasError() );
      String strUL = logUL.getLog();
      // The list variant wraps all entries in one ul, with each entry in its own flex li.
      assertTrue( strUL.startsWith( "<ul><li style=\"display: flex; align-items: center;\">" ) && strUL.endsWith( "</li></ul>" ), strUL );
      // Two entries give two list items; the pattern after this checks the time of day and the
      // three-digit milliseconds before each entry.
      assertEquals( 2, count( strUL, "<li" ) );
      assertEquals( count( strUL, "<li" ), count( strUL, "</li>" ) );
      // time of day and milliseconds before each entry
      assertTrue( Pattern.compile( "<li [^>]*>\\d\\d:\\d\\d:\\d\\d \\d{3} <div class=\"alert alert-light\" role=\"alert\">one</div></li>" )
         .matcher( strUL ).find(), strUL );
   }

   @Test
   void ftLoggerWritesItsLogFileAndSendsSevereToTheMainLog() throws Exception
   {
      // With the manager at INFO, FTLogger's isLogging accepts INFO and rejects FINE.
      CorbitLoggerManager manager = new CorbitLoggerManager();
      manager.setLogLevel( "INFO" );
      LUtil.setLogManager( manager );
      List<LogRecord> lstMain = new ArrayList<LogRecord>();
      Handler handler = new Handler()
      {
         @Override
         public void publish( LogRecord record )
         {
            lstMain.add( record );
         }

         @Override
         public void flush()
         {
         }

         @Override
         public void close()
         {
         }
      };
      // A handler on the root logger captures whatever reaches the main log.
      Logger.getLogger( "" ).addHandler( handler );
      File fileLog = mpathTmp.resolve( "wf" ).resolve( "job.html" ).toFile();
      // The wf folder does not exist yet and the logger creates it; try-with-resources closes the
      // logger so the file is complete before it is read.
      try ( FTLogger ftlog = new FTLogger( "job-1", fileLog.getParent(), fileLog.getName() ) )
      {
         LogListener log = ftlog;
         assertTrue( ftlog.isLogging( Level.INFO ) );
         assertFalse( ftlog.isLogging( Level.FINE ) );
         log.log( Level.INFO, "<b>copied</b> a.pdf" );
         log.log( Level.FINE, "hidden detail" );
         log.log( Level.SEVERE, "broken", new RuntimeException( "disk full" ) );
      }
      finally
      {
         // Removed in finally so the handler never outlives the test.
         Logger.getLogger( "" ).removeHandler( handler );
      }
      String strFile = Files.readString( fileLog.toPath(), StandardCharsets.UTF_8 );
      assertTrue( strFile.contains( "<b>copied</b> a.pdf" ), strFile );
      // FINE is below INFO, so that entry is dropped.
      assertFalse( strFile.contains( "hidden detail" ) );
      assertTrue( strFile.contains( "broken" ) && strFile.contains( "disk full" ) );
      // only SEVERE also goes to the main log
      assertEquals( 1, lstMain.size() );
      assertEquals( "broken", lstMain.get( 0 ).getMessage() );
      assertEquals( "disk full", lstMain.get( 0 ).getThrown().getMessage() );

      // closed: a new logger with the same id appends to the file, without a second head
      try ( FTLogger ftlog = new FTLogger( "job-1", fileLog.getParent(), fileLog.getName() ) )
      {
         // Reopening with the same id appends to the file, and a single style block shows that the
         // file head is written only once.
         ftlog.log( Level.WARNING, "again" );
      }
      strFile = Files.readString( fileLog.toPath(), StandardCharsets.UTF_8 );
      assertTrue( strFile.contains( "again" ) );
      assertEquals( 1, count( strFile, "<style>" ) );

      // stream logs: logFolder/yyyy-MM-dd/Stream/type/<safe name>_<4 characters>.log
      LUtil.put( "App.logFolder", mpathTmp.toFile() );
      // With logFolder set, stream logs and relative folders land in the temp folder. The / and :
      // in the name become underscores, and four letters or digits follow.
      try ( FileOutputStream out = FTLogger.getLogStream( "ftp", "in/box:1" ) )
      {
         out.write( 'x' );
      }
      // The expected folder is built from today's date in the same yyyy-MM-dd form.
      File[] rgfile = mpathTmp.resolve( LUtil.getTime( "yyyy-MM-dd" ) ).resolve( "Stream" ).resolve( "ftp" ).toFile().listFiles();
      assertEquals( 1, rgfile.length );
      assertTrue( rgfile[0].getName().matches( "in_box_1_[A-Za-z0-9]{4}\\.log" ), rgfile[0].getName() );
      // a relative folder is taken under the log folder
      try ( FTLogger ftlog = new FTLogger( "job-2", "handling", "h.html" ) )
      {
         // The relative folder "handling" resolves under logFolder.
         ftlog.log( Level.WARNING, "here" );
      }
      assertTrue( mpathTmp.resolve( "handling" ).resolve( "h.html" ).toFile().exists() );
   }

   @Test
   void corbitLoggerManagerWritesAtTheChosenLevelOnly() throws Exception
   {
      CorbitLoggerManager manager = new CorbitLoggerManager();
      // the base class resolves the name; LogUtil follows it
      manager.setLogLevel( "warning" );
      // Lowercase "warning" resolves to Level.WARNING, and LogUtil is set to the same level.
      assertSame( Level.WARNING, manager.getLogLevel() );
      assertSame( Level.WARNING, LogUtil.getLogLevel() );
      // an unknown name keeps the level
      manager.setLogLevel( "LOUD" );
      // An unknown name is ignored, so the level stays WARNING.
      assertSame( Level.WARNING, manager.getLogLevel() );

      File fileLog = mpathTmp.resolve( "a" ).resolve( "b.html" ).toFile();
      // INFO is below WARNING, so nothing is written and the file is not even created.
      manager.log( "x", fileLog.getParent(), fileLog.getName(), Level.INFO, "info entry", null );
      assertFalse( fileLog.exists() );
      manager.log( "x", fileLog.getParent(), fileLog.getName(), Level.WARNING, "warning entry", null );
      manager.log( "x", fileLog.getParent(), fileLog.getName(), Level.SEVERE, "severe entry", null );
      // closeLogger ends the logger for "x", and the reads below see every entry written to the
      // file.
      manager.closeLogger( "x" );
      String strFile = Files.readString( fileLog.toPath(), StandardCharsets.UTF_8 );
      assertTrue( strFile.contains( "warning entry" ) && strFile.contains( "severe entry" ) );
      assertFalse( strFile.contains( "info entry" ) );
      // written by CorbitLogFormatter: its CSS classes follow the base styles
      assertTrue( strFile.contains( " .filter { background-color: #cfef56; } .action { background-color: #a0a0ed; }" ), strFile );
      // Entries appear in the order they were logged.
      assertTrue( strFile.indexOf( "warning entry" ) < strFile.indexOf( "severe entry" ) );

      // Lowering the level to FINEST also lowers the root logger, so FINE entries now pass.
      manager.setLogLevel( "FINEST" );
      // the main log follows the level
      assertTrue( Logger.getLogger( "" ).isLoggable( Level.FINEST ) );
      manager.log( "x", fileLog.getParent(), fileLog.getName(), Level.FINE, "fine entry", null );
      manager.closeLogger( "x" );
      // Logging to "x" after closeLogger writes to the same file again, and the new entry shows up
      // in it.
      assertTrue( Files.readString( fileLog.toPath(), StandardCharsets.UTF_8 ).contains( "fine entry" ) );
   }

   @Test
   void advancedLoggerLogsToItsLoggerAtLogUtilsLevel()
   {
      List<LogRecord> lst = new ArrayList<LogRecord>();
      Logger logger = Logger.getAnonymousLogger();
      // With parent handlers off and the level at ALL, only this handler sees records, and the
      // logger itself filters none.
      logger.setUseParentHandlers( false );
      logger.setLevel( Level.ALL );
      logger.addHandler( new Handler()
      {
         @Override
         public void publish( LogRecord record )
         {
            lst.add( record );
         }

         @Override
         public void flush()
         {
         }

         @Override
         public void close()
         {
         }
      } );
      // AdvancedLogger passes the message, level and throwable on unchanged.
      AdvancedLogger advanced = new AdvancedLogger( logger );
      LogListener log = advanced;
      RuntimeException e = new RuntimeException( "cause" );
      log.log( Level.WARNING, "with cause", e );
      // The FINE record reaches the handler because the wrapped logger is at ALL.
      log.log( Level.FINE, "plain" );
      assertEquals( 2, lst.size() );
      assertEquals( "with cause", lst.get( 0 ).getMessage() );
      assertSame( Level.WARNING, lst.get( 0 ).getLevel() );
      assertSame( e, lst.get( 0 ).getThrown() );
      assertEquals( "plain", lst.get( 1 ).getMessage() );
      assertNull( lst.get( 1 ).getThrown() );

      // isLogging follows LogUtil's level, not the wrapped logger's ALL.
      LogUtil.setLogLevel( Level.INFO );
      assertTrue( advanced.isLogging( Level.WARNING ) );
      assertFalse( advanced.isLogging( Level.FINE ) );
   }
}
