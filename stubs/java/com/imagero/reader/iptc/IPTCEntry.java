/*
 * Stand-in for com.imagero.reader.iptc.IPTCEntry of the Imagero reader (closed, commercial, served by no
 * registry). Only the members the project calls.
 */
package com.imagero.reader.iptc;

/**
 * One occurrence of an IPTC dataset with its raw bytes.
 */
public class IPTCEntry
{
   private final IptcEntryMetaI mmeta;
   private final byte[] mrgData;

   IPTCEntry( IptcEntryMetaI meta, byte[] rgData )
   {
      mmeta = meta;
      mrgData = rgData;
   }

   public IptcEntryMetaI getEntryMeta()
   {
      return mmeta;
   }

   /** The raw bytes of the dataset, undecoded. */
   public byte[] getData()
   {
      return mrgData;
   }
}
