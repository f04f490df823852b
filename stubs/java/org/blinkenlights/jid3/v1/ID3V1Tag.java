/*
 * Stand-in for org.blinkenlights.jid3.v1.ID3V1Tag of JID3 (served by no registry). Only the members the
 * project calls; the values come from com.mpatric:mp3agic. Absent values are empty strings.
 */
package org.blinkenlights.jid3.v1;

import com.mpatric.mp3agic.ID3v1;

/**
 * An ID3v1 (or v1.1) tag.
 */
public class ID3V1Tag
{
   private final ID3v1 mtag;

   public ID3V1Tag( ID3v1 tag )
   {
      mtag = tag;
   }

   private static String text( String str )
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

   /** The genre name (e.g. "Rock" for genre 17); empty for an unknown genre. */
   public String getGenre()
   {
      return text( mtag.getGenreDescription() );
   }

   public String getYear()
   {
      return text( mtag.getYear() );
   }
}
