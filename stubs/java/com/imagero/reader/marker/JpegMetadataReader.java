/*
 * Stand-in for com.imagero.reader.marker.JpegMetadataReader of the Imagero reader (closed, commercial, served
 * by no registry). Only the members the project calls; it hands on to com.drewnoakes:metadata-extractor.
 */
package com.imagero.reader.marker;

import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

/**
 * The metadata markers of a JPEG file.
 */
public class JpegMetadataReader
{
   private final Metadata mmetadata;

   public JpegMetadataReader( Metadata metadata )
   {
      mmetadata = metadata;
   }

   /**
    * The marker of the given name and index, or null if the file has none. Only {@link ExifApp1#NAME} is
    * known; the Exif markers of a file are read as one, so only index 0 exists.
    */
   public Object getMarker( String strName, int iIndex )
   {
      if( ExifApp1.NAME.equals( strName ) && iIndex == 0
            && ( mmetadata.containsDirectoryOfType( ExifIFD0Directory.class )
                  || mmetadata.containsDirectoryOfType( ExifSubIFDDirectory.class ) ) )
      {
         return new ExifApp1( mmetadata.getFirstDirectoryOfType( ExifSubIFDDirectory.class ) );
      }
      return null;
   }
}
