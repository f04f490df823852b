/*
 * Runs ExifTool on the local file behind an item and returns the XMP packet it writes to standard
 * output. A failed run becomes an IOException, and empty output becomes a minimal x:xmpmeta
 * element, so callers always get an XML string to read.
 */
package se.obmevo.xmp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import se.obmevo.IFileItem;
import se.obmevo.LogListener;
import se.obmevo.ProcessResponse;
import se.obmevo.core.LUtil;
import se.obmevo.external.ExifTool;

/**
 * Reads the XMP packet of a file with ExifTool.
 */
public class XMPUtil
{
   // What a file without XMP gives.
   private static final String EMPTY_XMP = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/>";

   /**
    * The XMP packet of a file (as ExifTool's "-xmp -b" gives it), or an empty x:xmpmeta element if it has none.
    *
    * @throws IOException when ExifTool is not found or fails on the file
    */
   public static String readXMP( IFileItem file, ExifTool exiftool, LogListener log ) throws IOException
   {
      String strPath = file.getLocalFile().getAbsolutePath();
      ProcessResponse response = LUtil.runCommand( log, StandardCharsets.UTF_8, exiftool.getExifToolPath(), "-xmp", "-b", strPath );
      // Any nonzero exit code counts as failure, and the message carries that code and ExifTool's
      // trimmed error output.
      if( response.getProcessResult() != 0 )
      {
         throw new IOException( "ExifTool could not read XMP of " + strPath + " (" + response.getProcessResult() + "): "
               + response.getError().trim() );
      }
      String strXMP = response.getOutput().trim();
      return strXMP.isEmpty() ? EMPTY_XMP : strXMP;
   }
}
