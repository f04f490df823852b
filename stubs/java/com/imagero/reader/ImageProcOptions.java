/*
 * Stand-in for com.imagero.reader.ImageProcOptions of the Imagero reader (closed, commercial, served by no
 * registry). Only the members the project calls. JPEG metadata is read by com.drewnoakes:metadata-extractor.
 */
package com.imagero.reader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.imagero.reader.jpeg.JpegFile;
import com.imagero.reader.jpeg.JpegReader;

/**
 * Opens the image of a parameter block: a {@link JpegFile} when the file starts with the JPEG SOI marker,
 * otherwise a plain {@link ImageFile}.
 */
public class ImageProcOptions
{
   private final ImageFile mfile;
   private final ImageReader mreader;

   public ImageProcOptions( IOParameterBlock iopb ) throws IOException
   {
      if( isJpeg( iopb ) )
      {
         mfile = new JpegFile( iopb );
         mreader = new JpegReader( (JpegFile) mfile );
      }
      else
      {
         mfile = new ImageFile( iopb );
         mreader = new ImageReader( mfile );
      }
   }

   private static boolean isJpeg( IOParameterBlock iopb ) throws IOException
   {
      try( InputStream in = new FileInputStream( iopb.getFile() ) )
      {
         return in.read() == 0xFF && in.read() == 0xD8;
      }
   }

   public ImageFile getImageFile()
   {
      return mfile;
   }

   public ImageReader getImageReader()
   {
      return mreader;
   }
}
