/*
 * Writes log records to one file in append mode and flushes after every record, so the file stays
 * current if the process stops. The static default formatter is read each time a handler is built,
 * so changing it affects only handlers created later. mfAppending records whether the file already
 * had content, and LLogFileFormatter uses it to skip a second head.
 */
package se.obmevo.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * A java.util.logging handler that appends to one log file and flushes after each record. It
 * takes the default formatter set by setDefaultFormatter (an LLogFileFormatter if none is set).
 */
public class LogFileHandler extends StreamHandler
{
   /**
    * volatile, so a formatter set on one thread is seen by handlers built on another.
    */
   private static volatile Formatter mformatterDefault;

   private final boolean mfAppending;

   /**
    * Opens the file for appending, creating its folders; records of every level are written.
    *
    * @param file The log file.
    * @throws IOException If the file cannot be opened.
    */
   public LogFileHandler( File file ) throws IOException
   {
      super();
      File fileParent = file.getAbsoluteFile().getParentFile();
      // mkdirs can fail because another thread created the folder at the same moment. The final
      // isDirectory accepts that case instead of throwing.
      if ( fileParent != null && !fileParent.isDirectory() && !fileParent.mkdirs() && !fileParent.isDirectory() )
      {
         throw new IOException( "Could not create log folder " + fileParent );
      }
      // Measured before the stream is opened: a missing or empty file gives 0, so a fresh head is
      // written.
      mfAppending = file.length() > 0;
      try
      {
         // The encoding and formatter are set before setOutputStream, which builds the writer with
         // the encoding in effect at that moment.
         setEncoding( "UTF-8" );
      }
      catch ( UnsupportedEncodingException e )
      {
         throw new IOException( e );
      }
      setFormatter( getDefaultFormatter() );
      // ALL leaves all level filtering to the caller, such as ALogManager.isLogging.
      setLevel( Level.ALL );
      // Opened with append set to true, so earlier entries in the file are kept.
      setOutputStream( new FileOutputStream( file, true ) );
   }

   // The formatter given to log file handlers created from now on.
   private static Formatter getDefaultFormatter()
   {
      Formatter formatter = mformatterDefault;
      // With no default set, each handler gets its own new LLogFileFormatter.
      return formatter == null ? new LLogFileFormatter() : formatter;
   }

   /**
    * Sets the formatter for log file handlers created afterwards; null restores the default.
    */
   public static void setDefaultFormatter( Formatter formatter )
   {
      mformatterDefault = formatter;
   }

   /**
    * @return true if the file already held entries when it was opened.
    */
   boolean isAppending()
   {
      return mfAppending;
   }

   @Override
   public synchronized void publish( LogRecord record )
   {
      super.publish( record );
      // Flushing after every record puts each entry on disk at once, at the cost of one write per
      // record.
      flush();
   }
}
