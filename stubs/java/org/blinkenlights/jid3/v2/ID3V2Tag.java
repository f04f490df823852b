/*
 * Stand-in for org.blinkenlights.jid3.v2.ID3V2Tag of JID3 (served by no registry). Only the members the
 * project calls; the values come from com.mpatric:mp3agic. Absent texts are empty strings, absent numbers 0.
 */
package org.blinkenlights.jid3.v2;

import org.blinkenlights.jid3.ID3Exception;
import org.blinkenlights.jid3.ID3Tag;

import com.mpatric.mp3agic.ID3v2;

/**
 * An ID3v2 tag.
 */
public class ID3V2Tag extends ID3Tag
{
   public ID3V2Tag( ID3v2 tag )
   {
      super( tag );
   }

   /** The number in a text such as "3" or "3/12" (part 0 or 1); 0 when the text is empty or has no such part. */
   private static int number( String str, int iPart, String strWhat ) throws ID3Exception
   {
      String[] rgstr = text( str ).split( "/" );
      if( rgstr.length <= iPart || rgstr[iPart].trim().isEmpty() )
      {
         return 0;
      }
      try
      {
         return Integer.parseInt( rgstr[iPart].trim() );
      }
      catch( NumberFormatException e )
      {
         throw new ID3Exception( "Invalid " + strWhat + " in ID3v2 tag: " + str, e );
      }
   }

   /** The total from a track number such as "3/12". */
   public int getTotalTracks() throws ID3Exception
   {
      return number( mtag.getTrack(), 1, "track count" );
   }

   public int getTrackNumber() throws ID3Exception
   {
      return number( mtag.getTrack(), 0, "track number" );
   }

   /** The year, also from the first four digits of an ID3v2.4 recording time such as "1999-05-01". */
   public int getYear() throws ID3Exception
   {
      String str = text( mtag.getYear() );
      return number( str.length() > 4 && str.charAt( 4 ) == '-' ? str.substring( 0, 4 ) : str, 0, "year" );
   }
}
