/*
 * Stand-in for org.blinkenlights.jid3.ID3Tag of JID3 (served by no registry), the base of ID3V1Tag and
 * ID3V2Tag: the texts both tags have, read by com.mpatric:mp3agic. Absent texts are empty strings.
 */
package org.blinkenlights.jid3;

import com.mpatric.mp3agic.ID3v1;

/**
 * An ID3 tag (v1 or v2).
 */
public abstract class ID3Tag
{
   protected final ID3v1 mtag;

   protected ID3Tag( ID3v1 tag )
   {
      mtag = tag;
   }

   protected static String text( String str )
   {
      return str == null ? "" : str.trim();
   }

   public String getAlbum()
   {
      return text( mtag.getAlbum() );
   }

   public String getArtist()
   {
      return text( mtag.getArtist() );
   }

   public String getComment()
   {
      return text( mtag.getComment() );
   }

   public String getTitle()
   {
      return text( mtag.getTitle() );
   }

   /** The genre name; a numeric genre such as 17 or "(17)" is given by its name ("Rock"), an unknown one as "". */
   public String getGenre()
   {
      return text( mtag.getGenreDescription() );
   }
}
