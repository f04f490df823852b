package se.obmevo.xmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import se.obmevo.IFileItem;
import se.obmevo.LogListener;
import se.obmevo.external.ExifTool;

/**
 * Reads the XMP packet of a file with ExifTool.
 */
public class XMPUtil
{
   /** What a file without XMP gives. */
   public static final String EMPTY_XMP = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/>";

   /**
    * The XMP packet of a file (as ExifTool's "-xmp -b" gives it), or {@link #EMPTY_XMP} if it has none.
    *
    * @throws IOException when ExifTool is not found or fails on the file
    */
   public static String readXMP( IFileItem file, ExifTool exiftool, LogListener log ) throws IOException, InterruptedException
   {
      String strPath = file.getLocalFile().getAbsolutePath();
      Process process = new ProcessBuilder( exiftool.getExifToolPath(), "-xmp", "-b", strPath ).start();
      process.getOutputStream().close();
      final InputStream inErr = process.getErrorStream();
      final ByteArrayOutputStream baosErr = new ByteArrayOutputStream();
      Thread threadErr = new Thread( () -> {
         try
         {
            inErr.transferTo( baosErr );
         }
         catch( IOException e )
         {
            // the process ended
         }
      }, "exiftool stderr" );
      threadErr.setDaemon( true );
      threadErr.start();
      byte[] rgOut;
      int iResult;
      try
      {
         rgOut = process.getInputStream().readAllBytes();
         iResult = process.waitFor();
         threadErr.join();
      }
      catch( InterruptedException e )
      {
         process.destroyForcibly();
         throw e;
      }
      String strErr = new String( baosErr.toByteArray(), StandardCharsets.UTF_8 ).trim();
      if( iResult != 0 )
      {
         throw new IOException( "ExifTool could not read XMP of " + strPath + " (" + iResult + "): " + strErr );
      }
      String strXMP = new String( rgOut, StandardCharsets.UTF_8 ).trim();
      if( log != null )
      {
         log.log( Level.FINEST, "Read " + strXMP.length() + " characters of XMP from " + strPath );
      }
      return strXMP.isEmpty() ? EMPTY_XMP : strXMP;
   }
}
