/*
 * Stand-in for com.imagero.reader.iptc.IptcEntryMetaI of the Imagero reader (closed, commercial, served by no
 * registry). Only the members the project calls.
 */
package com.imagero.reader.iptc;

/**
 * What is known of an IPTC dataset: its number, name, type and maximum size.
 */
public interface IptcEntryMetaI
{
   int getDataset();

   boolean isCustom();

   String getName();

   IPTC.MetaType getType();

   long getMaxSize();
}
