/*
 * Part of the stand-in for the Imagero reader's IPTC package (closed, commercial, served by no registry):
 * the description of a standard IIM dataset.
 */
package com.imagero.reader.iptc;

/**
 * A dataset of the IIM 4.2 tables, or an unknown one (named "unknown", custom type).
 */
class EntryMeta implements IptcEntryMetaI
{
   private final int miDataset;
   private final String mstrName;
   private final long mlMaxSize;
   private final IPTC.MetaType mtype;

   EntryMeta( int iDataset, String strName, long lMaxSize, IPTC.MetaType type )
   {
      miDataset = iDataset;
      mstrName = strName;
      mlMaxSize = lMaxSize;
      mtype = type;
   }

   @Override
   public int getDataset()
   {
      return miDataset;
   }

   @Override
   public boolean isCustom()
   {
      return false;
   }

   @Override
   public String getName()
   {
      return mstrName;
   }

   @Override
   public IPTC.MetaType getType()
   {
      return mtype;
   }

   @Override
   public long getMaxSize()
   {
      return mlMaxSize;
   }
}
