/*
 * Stand-in for com.imagero.reader.tiff.EXIF of the Imagero reader (closed, commercial, served by no registry).
 * Only the members the project calls; values come from com.drewnoakes:metadata-extractor.
 */
package com.imagero.reader.tiff;

import com.drew.metadata.exif.ExifSubIFDDirectory;

/**
 * The Exif data of a marker.
 */
public class EXIF
{
   private final ImageFileDirectory mifdExif;

   public EXIF( ExifSubIFDDirectory dirExif )
   {
      mifdExif = new ImageFileDirectory( dirExif );
   }

   /** The Exif sub-IFD; it has no entries when the marker holds IFD0 only. */
   public ImageFileDirectory getExifIfd()
   {
      return mifdExif;
   }
}
