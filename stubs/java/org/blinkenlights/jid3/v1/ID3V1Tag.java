/*
 * Stand-in for org.blinkenlights.jid3.v1.ID3V1Tag of JID3 (served by no registry). Only the members the
 * project calls; the values come from com.mpatric:mp3agic. Absent values are empty strings.
 */
package org.blinkenlights.jid3.v1;

import org.blinkenlights.jid3.ID3Tag;

import com.mpatric.mp3agic.ID3v1;

/**
 * An ID3v1 (or v1.1) tag.
 */
public class ID3V1Tag extends ID3Tag
{
   public ID3V1Tag( ID3v1 tag )
   {
      super( tag );
   }

   public String getYear()
   {
      return text( mtag.getYear() );
   }
}
