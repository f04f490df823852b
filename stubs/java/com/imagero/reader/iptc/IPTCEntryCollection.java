/*
 * Stand-in for com.imagero.reader.iptc.IPTCEntryCollection of the Imagero reader (closed, commercial, served
 * by no registry). Only the members the project calls.
 */
package com.imagero.reader.iptc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The IPTC datasets of a file, grouped by record and dataset.
 */
public class IPTCEntryCollection
{
   private final Map<Integer, Map<Integer, List<IPTCEntry>>> mmapRecords = new LinkedHashMap<Integer, Map<Integer, List<IPTCEntry>>>();

   /** Adds an occurrence of a dataset after those already added. */
   void add( int iRecord, IPTCEntry entry )
   {
      mmapRecords.computeIfAbsent( iRecord, k -> new LinkedHashMap<Integer, List<IPTCEntry>>() )
            .computeIfAbsent( entry.getEntryMeta().getDataset(), k -> new ArrayList<IPTCEntry>() ).add( entry );
   }

   /**
    * The datasets of a record: one row per dataset in the order first read, each row holding its
    * repetitions in file order. Empty when the record has none.
    */
   public IPTCEntry[][] getEntries( int iRecord )
   {
      Map<Integer, List<IPTCEntry>> map = mmapRecords.get( iRecord );
      if( map == null )
      {
         return new IPTCEntry[0][];
      }
      IPTCEntry[][] rg = new IPTCEntry[map.size()][];
      int i = 0;
      for( List<IPTCEntry> lst : map.values() )
      {
         rg[i++] = lst.toArray( new IPTCEntry[0] );
      }
      return rg;
   }
}
