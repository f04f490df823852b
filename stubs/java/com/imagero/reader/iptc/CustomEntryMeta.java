/*
 * Stand-in for com.imagero.reader.iptc.CustomEntryMeta of the Imagero reader (closed, commercial, served by no
 * registry). Only the members the project calls.
 */
package com.imagero.reader.iptc;

/**
 * The description of a custom IPTC dataset. Made with register = true, it is known to
 * {@link IPTC#getEntryMeta(int, int)} from {@link #createCustomIPTCEntyMeta} until {@link #unregister()}.
 */
public class CustomEntryMeta implements IptcEntryMetaI
{
   private final boolean mfRegister;
   private int miRecord;
   private int miDataset;
   private String mstrName;
   private long mlMaxSize;

   public CustomEntryMeta( boolean fRegister )
   {
      mfRegister = fRegister;
   }

   /** Sets the dataset this meta describes and registers it if so asked at construction. */
   public void createCustomIPTCEntyMeta( int iRecord, int iDataset, String strName, long lMaxSize, int iRepeat )
   {
      if( iRecord < 1 || iRecord > 9 || iDataset < 0 || iDataset > 255 )
      {
         throw new IllegalArgumentException( "No IPTC dataset " + iRecord + ":" + iDataset );
      }
      miRecord = iRecord;
      miDataset = iDataset;
      mstrName = strName;
      mlMaxSize = lMaxSize;
      if( mfRegister )
      {
         IPTC.registerCustom( iRecord, iDataset, this );
      }
   }

   /** Removes this meta from the registry, if it is the one registered for its dataset. */
   public void unregister()
   {
      IPTC.unregisterCustom( miRecord, miDataset, this );
   }

   @Override
   public int getDataset()
   {
      return miDataset;
   }

   @Override
   public boolean isCustom()
   {
      return true;
   }

   @Override
   public String getName()
   {
      return mstrName;
   }

   @Override
   public IPTC.MetaType getType()
   {
      return IPTC.MetaType.TYPE_CUSTOM;
   }

   @Override
   public long getMaxSize()
   {
      return mlMaxSize;
   }
}
