/*
 * Stand-in for com.imagero.reader.jpeg.JpegFile of the Imagero reader (closed, commercial, served by no
 * registry). Only the members the project calls. The markers are read by com.drewnoakes:metadata-extractor.
 */
package com.imagero.reader.jpeg;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.drew.imaging.jpeg.JpegProcessingException;
import com.imagero.reader.IOParameterBlock;
import com.imagero.reader.ImageFile;
import com.imagero.reader.marker.JpegMetadataReader;

/**
 * A JPEG file whose metadata markers are read when it is opened.
 */
public class JpegFile extends ImageFile
{
   /** The metadata markers of the file. */
   public JpegMetadataReader jmr;

   public JpegFile( IOParameterBlock iopb ) throws IOException
   {
      super( iopb );
      InputStream in = new FileInputStream( iopb.getFile() );
      iopb.addOpen( in );
      try
      {
         jmr = new JpegMetadataReader( com.drew.imaging.jpeg.JpegMetadataReader.readMetadata( in ) );
      }
      catch( JpegProcessingException e )
      {
         throw new IOException( "Could not read JPEG markers of " + iopb.getFile() + ": " + e.getMessage(), e );
      }
   }
}
