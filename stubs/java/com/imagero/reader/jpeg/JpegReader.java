/*
 * Stand-in for com.imagero.reader.jpeg.JpegReader of the Imagero reader (closed, commercial, served by no
 * registry). Only the members the project calls.
 */
package com.imagero.reader.jpeg;

import com.imagero.reader.ImageReader;

/**
 * The reader of a JPEG file.
 */
public class JpegReader extends ImageReader
{
   public JpegReader( JpegFile file )
   {
      super( file );
   }
}
