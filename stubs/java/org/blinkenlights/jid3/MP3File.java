/*
 * Stand-in for org.blinkenlights.jid3.MP3File of JID3 (served by no registry). Only the members the project
 * calls; the tags are read by com.mpatric:mp3agic.
 */
package org.blinkenlights.jid3;

import java.io.File;
import java.io.IOException;

import org.blinkenlights.jid3.v1.ID3V1Tag;
import org.blinkenlights.jid3.v2.ID3V2Tag;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

/**
 * An MP3 file whose ID3 tags are read on first use.
 */
public class MP3File
{
   private final File mfile;
   private Mp3File mmp3;

   public MP3File( File file )
   {
      mfile = file;
   }

   /** Reads the file; mp3agic's failures (also its runtime ones on short files) become an ID3Exception. */
   private Mp3File open() throws ID3Exception
   {
      if( mmp3 == null )
      {
         try
         {
            mmp3 = new Mp3File( mfile );
         }
         catch( IOException | UnsupportedTagException | InvalidDataException | RuntimeException e )
         {
            throw new ID3Exception( "Could not read the MP3 file " + mfile + ": " + e.getMessage(), e );
         }
      }
      return mmp3;
   }

   /** The ID3v1 tag, or null if the file has none. */
   public ID3V1Tag getID3V1Tag() throws ID3Exception
   {
      return open().hasId3v1Tag() ? new ID3V1Tag( open().getId3v1Tag() ) : null;
   }

   /** The ID3v2 tag, or null if the file has none. */
   public ID3V2Tag getID3V2Tag() throws ID3Exception
   {
      return open().hasId3v2Tag() ? new ID3V2Tag( open().getId3v2Tag() ) : null;
   }
}
