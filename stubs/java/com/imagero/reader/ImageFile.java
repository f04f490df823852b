/*
 * Stand-in for the image-file type of the Imagero reader (closed, commercial, served by no registry), as
 * returned by ImageProcOptions.getImageFile(). Only the members the project calls.
 */
package com.imagero.reader;

import java.io.IOException;

/**
 * An image file opened for reading; {@link com.imagero.reader.jpeg.JpegFile} for JPEG images.
 */
public class ImageFile
{
   protected final ImageInput minput;

   public ImageFile( IOParameterBlock iopb )
   {
      minput = new ImageInput( iopb );
   }

   public ImageInput getInput()
   {
      return minput;
   }

   public void close() throws IOException
   {
      minput.close();
   }
}
