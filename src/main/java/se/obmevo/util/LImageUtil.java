/*
 * Reads the names of the Photoshop paths stored in an image file, using metadata-extractor.
 * getClippingPaths walks the Photoshop directories and their path tags in order, cuts each name
 * out of its tag's bytes, and passes it to text, which chooses the character set.
 */
package se.obmevo.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.photoshop.PhotoshopDirectory;

import se.obmevo.IFileItem;
import se.obmevo.LogListener;

/**
 * Image helpers.
 */
public class LImageUtil
{
   /**
    * The names of the Photoshop paths (clipping path candidates) saved in an image, in file order: from the
    * image resources of a JPEG, TIFF or PSD file, read by metadata-extractor. Empty when there are none or the
    * file cannot be read (then logged to log, if given).
    */
   public static List<String> getClippingPaths( IFileItem file, LogListener log )
   {
      List<String> lst = new ArrayList<String>();
      try
      {
         // A file can hold more than one Photoshop directory; their names are appended one after
         // another.
         for( PhotoshopDirectory dir : ImageMetadataReader.readMetadata( file.getLocalFile() ).getDirectoriesOfType( PhotoshopDirectory.class ) )
         {
            // metadata-extractor numbers the path resources 2000, 2001, ... in file order and ends the bytes of
            // each with its name and the name's length
            for( int iTag = 2000; dir.containsTag( iTag ); iTag++ )
            {
               byte[] rg = dir.getByteArray( iTag );
               // The & 0xFF reads the length byte as 0–255 rather than as a negative number.
               // Example: 20 bytes ending in 5 give bytes 14 to 18, the five before the length
               // byte.
               lst.add( text( Arrays.copyOfRange( rg, rg.length - 1 - ( rg[rg.length - 1] & 0xFF ), rg.length - 1 ) ) );
            }
         }
      }
      catch( IOException | ImageProcessingException e )
      {
         if( log != null )
         {
            log.log( Level.WARNING, "Could not read the clipping paths of " + file.getFilePath(), e );
         }
      }
      return lst;
   }

   /** A path name: UTF-8 when it is valid UTF-8, otherwise ISO-8859-1. */
   private static String text( byte[] rg )
   {
      try
      {
         // A decoder from newDecoder reports malformed input by throwing, where new String with
         // UTF-8 would replace it; that is what allows the fallback below.
         return StandardCharsets.UTF_8.newDecoder().decode( ByteBuffer.wrap( rg ) ).toString();
      }
      catch( CharacterCodingException e )
      {
         // ISO-8859-1 maps every byte to a character, so this branch never fails.
         return new String( rg, StandardCharsets.ISO_8859_1 );
      }
   }
}
