/*
 * Stand-in for com.imagero.reader.tiff.ImageFileDirectory of the Imagero reader (closed, commercial, served by
 * no registry). Only the members the project calls; values come from com.drewnoakes:metadata-extractor.
 */
package com.imagero.reader.tiff;

import java.util.ArrayList;
import java.util.List;

import com.drew.metadata.Directory;
import com.drew.metadata.Tag;

/**
 * A TIFF image file directory; its entries are reached through the field {@link #get}.
 */
public class ImageFileDirectory
{
   /** The entries of the directory. */
   public final Entries get;

   public ImageFileDirectory( Directory dir )
   {
      get = new Entries( dir );
   }

   /**
    * The entries of a directory, in the order they were read.
    */
   public static class Entries
   {
      private final List<IFDEntry> mlstEntries = new ArrayList<IFDEntry>();

      Entries( Directory dir )
      {
         if( dir != null )
         {
            for( Tag tag : dir.getTags() )
            {
               mlstEntries.add( new IFDEntry( dir, tag.getTagType() ) );
            }
         }
      }

      public int entryCount()
      {
         return mlstEntries.size();
      }

      public IFDEntry entryAt( int iIndex )
      {
         return mlstEntries.get( iIndex );
      }
   }
}
