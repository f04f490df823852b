package se.obmevo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import se.obmevo.IFileItem;
import se.obmevo.LogListener;

/**
 * Image helpers.
 */
public class LImageUtil
{
   /** The first and last image-resource ids of saved Photoshop paths. */
   private static final int PATH_FIRST = 2000, PATH_LAST = 2997;

   /**
    * The names of the Photoshop paths (clipping path candidates) saved in an image, in file order: from the
    * image resources of a JPEG (APP13), TIFF (tag 34377) or PSD file. Empty when there are none or the file
    * cannot be read (then logged to log, if given).
    */
   public static List<String> getClippingPaths( IFileItem file, LogListener log )
   {
      List<String> lst = new ArrayList<String>();
      try
      {
         File fileLocal = file.getLocalFile();
         byte[] rgResources = imageResources( Files.readAllBytes( fileLocal.toPath() ) );
         if( rgResources != null )
         {
            readPathNames( ByteBuffer.wrap( rgResources ), lst );
         }
      }
      catch( IOException | RuntimeException e )
      {
         if( log != null )
         {
            log.log( Level.WARNING, "Could not read the clipping paths of " + ( file == null ? null : file.getFilePath() ), e );
         }
      }
      return lst;
   }

   /** The Photoshop image resources of a JPEG, TIFF or PSD file, or null. */
   private static byte[] imageResources( byte[] rg )
   {
      ByteBuffer buf = ByteBuffer.wrap( rg );
      if( rg.length > 4 && ( rg[0] & 0xFF ) == 0xFF && ( rg[1] & 0xFF ) == 0xD8 )
      {
         return jpegResources( buf );
      }
      if( rg.length > 26 && rg[0] == '8' && rg[1] == 'B' && rg[2] == 'P' && rg[3] == 'S' )
      {
         buf.position( 26 );
         int iColorModeLength = buf.getInt();
         buf.position( buf.position() + iColorModeLength );
         byte[] rgRes = new byte[buf.getInt()];
         buf.get( rgRes );
         return rgRes;
      }
      if( rg.length > 8 && ( ( rg[0] == 'I' && rg[1] == 'I' ) || ( rg[0] == 'M' && rg[1] == 'M' ) ) )
      {
         return tiffResources( buf.order( rg[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN ) );
      }
      return null;
   }

   /** The data of all APP13 "Photoshop 3.0" segments, joined. */
   private static byte[] jpegResources( ByteBuffer buf )
   {
      byte[] rgHeader = "Photoshop 3.0\0".getBytes( StandardCharsets.ISO_8859_1 );
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      buf.position( 2 );
      while( buf.remaining() >= 4 )
      {
         if( ( buf.get() & 0xFF ) != 0xFF )
         {
            continue;
         }
         int iMarker = buf.get() & 0xFF;
         if( iMarker == 0xFF )
         {
            buf.position( buf.position() - 1 );
            continue;
         }
         if( iMarker == 0x01 || ( iMarker >= 0xD0 && iMarker <= 0xD8 ) )
         {
            continue;
         }
         if( iMarker == 0xDA || iMarker == 0xD9 )
         {
            break;
         }
         int iLength = buf.getShort() & 0xFFFF;
         int iStart = buf.position();
         if( iMarker == 0xED && iLength - 2 > rgHeader.length )
         {
            byte[] rgSeg = new byte[iLength - 2];
            buf.get( rgSeg );
            if( Arrays.equals( rgSeg, 0, rgHeader.length, rgHeader, 0, rgHeader.length ) )
            {
               baos.write( rgSeg, rgHeader.length, rgSeg.length - rgHeader.length );
            }
         }
         buf.position( iStart + iLength - 2 );
      }
      return baos.size() == 0 ? null : baos.toByteArray();
   }

   /** The value of tag 34377 (Photoshop image resources) in the first IFD of a TIFF file. */
   private static byte[] tiffResources( ByteBuffer buf )
   {
      buf.position( 4 );
      int iIFD = buf.getInt();
      int iCount = buf.getShort( iIFD ) & 0xFFFF;
      for( int i = 0; i < iCount; i++ )
      {
         int iEntry = iIFD + 2 + i * 12;
         if( ( buf.getShort( iEntry ) & 0xFFFF ) == 34377 )
         {
            int iLength = buf.getInt( iEntry + 4 );
            byte[] rg = new byte[iLength];
            buf.position( iLength <= 4 ? iEntry + 8 : buf.getInt( iEntry + 8 ) );
            buf.get( rg );
            return rg;
         }
      }
      return null;
   }

   /** Adds the names of the path resources among the "8BIM" image resources. */
   private static void readPathNames( ByteBuffer buf, List<String> lst )
   {
      buf.order( ByteOrder.BIG_ENDIAN );
      while( buf.remaining() >= 12 )
      {
         byte[] rgSignature = new byte[4];
         buf.get( rgSignature );
         if( !"8BIM".equals( new String( rgSignature, StandardCharsets.ISO_8859_1 ) ) )
         {
            break;
         }
         int iID = buf.getShort() & 0xFFFF;
         byte[] rgName = new byte[buf.get() & 0xFF];
         buf.get( rgName );
         if( rgName.length % 2 == 0 )
         {
            buf.get();
         }
         int iSize = buf.getInt();
         if( iID >= PATH_FIRST && iID <= PATH_LAST )
         {
            lst.add( text( rgName ) );
         }
         buf.position( Math.min( buf.limit(), buf.position() + iSize + ( iSize % 2 ) ) );
      }
   }

   /** A path name: UTF-8 when it is valid UTF-8, otherwise ISO-8859-1. */
   private static String text( byte[] rg )
   {
      try
      {
         return StandardCharsets.UTF_8.newDecoder().onMalformedInput( CodingErrorAction.REPORT )
               .onUnmappableCharacter( CodingErrorAction.REPORT ).decode( ByteBuffer.wrap( rg ) ).toString();
      }
      catch( CharacterCodingException e )
      {
         return new String( rg, StandardCharsets.ISO_8859_1 );
      }
   }
}
