/*
 * Stand-in for the image-reader type of the Imagero reader (closed, commercial, served by no registry), as
 * returned by ImageProcOptions.getImageReader(). Only the members the project calls.
 */
package com.imagero.reader;

import java.io.IOException;

/**
 * A reader of an opened image file.
 */
public class ImageReader
{
   protected final ImageFile mfile;

   public ImageReader( ImageFile file )
   {
      mfile = file;
   }

   public void close() throws IOException
   {
      mfile.close();
   }
}
