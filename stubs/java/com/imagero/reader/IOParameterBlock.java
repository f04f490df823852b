/*
 * Stand-in for com.imagero.reader.IOParameterBlock of the Imagero reader (closed, commercial, served by no
 * registry). Only the members the project calls. It names the image file that the readers of this stand-in
 * open; the metadata itself is read by com.drewnoakes:metadata-extractor.
 */
package com.imagero.reader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The source of an image read: a file, plus the streams opened on it until {@link #close()}.
 */
public class IOParameterBlock
{
   private final File mfile;
   private final List<Closeable> mlstOpen = new ArrayList<Closeable>();

   public IOParameterBlock( File file )
   {
      mfile = file;
   }

   public File getFile()
   {
      return mfile;
   }

   /** Keeps a stream opened on the file so that {@link #close()} closes it. */
   public synchronized void addOpen( Closeable c )
   {
      mlstOpen.add( c );
   }

   /** Closes every stream opened on the file. */
   public synchronized void close() throws IOException
   {
      IOException eFirst = null;
      for( Closeable c : mlstOpen )
      {
         try
         {
            c.close();
         }
         catch( IOException e )
         {
            eFirst = eFirst == null ? e : eFirst;
         }
      }
      mlstOpen.clear();
      if( eFirst != null )
      {
         throw eFirst;
      }
   }
}
