/*
 * Stand-in for the directory-entry type of the Imagero reader (closed, commercial, served by no registry).
 * Only the members the project calls; values come from com.drewnoakes:metadata-extractor.
 */
package com.imagero.reader.tiff;

import java.lang.reflect.Array;

import com.drew.metadata.Directory;

/**
 * One entry (tag) of an image file directory.
 */
public class IFDEntry
{
   /** The TIFF tag number. */
   public final int tag;

   private final Directory mdir;

   IFDEntry( Directory dir, int iTag )
   {
      mdir = dir;
      tag = iTag;
   }

   /**
    * The values as text: numbers in decimal (rationals as decimal fractions), text as is, several values
    * separated by a space, at most iMaxValues of them.
    */
   public String getValuesAsString( int iMaxValues )
   {
      Object obj = mdir.getObject( tag );
      if( obj != null && obj.getClass().isArray() && Array.getLength( obj ) > iMaxValues )
      {
         StringBuilder sb = new StringBuilder();
         String[] rgstr = mdir.getString( tag ).split( " " );
         for( int i = 0; i < iMaxValues && i < rgstr.length; i++ )
         {
            sb.append( i > 0 ? " " : "" ).append( rgstr[i] );
         }
         return sb.toString();
      }
      return mdir.getString( tag );
   }
}
