/*
 * Stand-in for com.imagero.reader.marker.ExifApp1 of the Imagero reader (closed, commercial, served by no
 * registry). Only the members the project calls; values come from com.drewnoakes:metadata-extractor.
 */
package com.imagero.reader.marker;

import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.imagero.reader.tiff.EXIF;

/**
 * The Exif APP1 marker of a JPEG file.
 */
public class ExifApp1
{
   /** Marker name used with {@link JpegMetadataReader#getMarker(String, int)}. */
   public static final String NAME = "Exif";

   private final EXIF mexif;

   public ExifApp1( ExifSubIFDDirectory dirExif )
   {
      mexif = new EXIF( dirExif );
   }

   public EXIF getExif()
   {
      return mexif;
   }
}
