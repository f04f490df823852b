/*
 * Stand-in for com.imagero.reader.iptc.IPTC of the Imagero reader (closed, commercial, served by no
 * registry). Only the members the project calls. The IPTC datasets are read by
 * com.drewnoakes:metadata-extractor (JPEG, TIFF, PSD and the other formats it knows) as raw bytes.
 */
package com.imagero.reader.iptc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.StringValue;
import com.drew.metadata.Tag;
import com.drew.metadata.iptc.IptcDirectory;
import com.imagero.reader.IOParameterBlock;

/**
 * IPTC IIM reader and the table of known datasets (IIM 4.2 application record, plus registered custom ones).
 */
public class IPTC
{
   /** Types of datasets: those of the IIM tables and custom (registered or unknown) ones. */
   public enum MetaType
   {
      TYPE_STANDARD, TYPE_CUSTOM
   }

   private static final Map<Integer, IptcEntryMetaI> MAP_META = new HashMap<Integer, IptcEntryMetaI>();
   private static final Map<Integer, IptcEntryMetaI> MAP_CUSTOM = new ConcurrentHashMap<Integer, IptcEntryMetaI>();

   static
   {
      // the application record (2) of IIM 4.2: dataset, name, maximum size
      Object[] rg = {
            0, "Record Version", 2, 3, "Object Type Reference", 67, 4, "Object Attribute Reference", 68,
            5, "Object Name", 64, 7, "Edit Status", 64, 8, "Editorial Update", 2, 10, "Urgency", 1,
            12, "Subject Reference", 236, 15, "Category", 3, 20, "Supplemental Category", 32,
            22, "Fixture Identifier", 32, 25, "Keywords", 64, 26, "Content Location Code", 3,
            27, "Content Location Name", 64, 30, "Release Date", 8, 35, "Release Time", 11, 37, "Expiration Date", 8,
            38, "Expiration Time", 11, 40, "Special Instructions", 256, 42, "Action Advised", 2,
            45, "Reference Service", 10, 47, "Reference Date", 8, 50, "Reference Number", 8, 55, "Date Created", 8,
            60, "Time Created", 11, 62, "Digital Creation Date", 8, 63, "Digital Creation Time", 11,
            65, "Originating Program", 32, 70, "Program Version", 10, 75, "Object Cycle", 1, 80, "By-line", 32,
            85, "By-line Title", 32, 90, "City", 32, 92, "Sub-location", 32, 95, "Province/State", 32,
            100, "Country/Primary Location Code", 3, 101, "Country/Primary Location Name", 64,
            103, "Original Transmission Reference", 32, 105, "Headline", 256, 110, "Credit", 32, 115, "Source", 32,
            116, "Copyright Notice", 128, 118, "Contact", 128, 120, "Caption/Abstract", 2000,
            122, "Writer/Editor", 32, 125, "Rasterized Caption", 7360, 130, "Image Type", 2,
            131, "Image Orientation", 1, 135, "Language Identifier", 3, 150, "Audio Type", 2,
            151, "Audio Sampling Rate", 6, 152, "Audio Sampling Resolution", 2, 153, "Audio Duration", 6,
            154, "Audio Outcue", 64, 200, "ObjectData Preview File Format", 2,
            201, "ObjectData Preview File Format Version", 2, 202, "ObjectData Preview Data", 256000 };
      for( int i = 0; i < rg.length; i += 3 )
      {
         MAP_META.put( key( IPTC_Record.APPLICATION, (Integer) rg[i] ), new EntryMeta( (Integer) rg[i], (String) rg[i + 1],
               (Integer) rg[i + 2], MetaType.TYPE_STANDARD ) );
      }
   }

   private static int key( int iRecord, int iDataset )
   {
      return ( iRecord << 8 ) | iDataset;
   }

   /**
    * The description of a dataset: a registered custom one first, then the IIM table of the application
    * record; a dataset known to neither is named "unknown" (custom type, unlimited size). Never null.
    */
   public static IptcEntryMetaI getEntryMeta( int iRecord, int iDataset )
   {
      IptcEntryMetaI meta = MAP_CUSTOM.getOrDefault( key( iRecord, iDataset ), MAP_META.get( key( iRecord, iDataset ) ) );
      return meta != null ? meta : new EntryMeta( iDataset, "unknown", Long.MAX_VALUE, MetaType.TYPE_CUSTOM );
   }

   static void registerCustom( int iRecord, int iDataset, IptcEntryMetaI meta )
   {
      MAP_CUSTOM.put( key( iRecord, iDataset ), meta );
   }

   static void unregisterCustom( int iRecord, int iDataset, IptcEntryMetaI meta )
   {
      MAP_CUSTOM.remove( key( iRecord, iDataset ), meta );
   }

   public IPTC()
   {
   }

   /**
    * Reads the IPTC datasets of the file of a parameter block; null when the file has none or is of a
    * format without IPTC.
    */
   public IPTCEntryCollection getIPTC( IOParameterBlock iopb ) throws IOException
   {
      Metadata metadata;
      try
      {
         metadata = ImageMetadataReader.readMetadata( iopb.getFile() );
      }
      catch( ImageProcessingException e )
      {
         return null;
      }
      IPTCEntryCollection col = null;
      for( IptcDirectory dir : metadata.getDirectoriesOfType( IptcDirectory.class ) )
      {
         for( Tag tag : dir.getTags() )
         {
            int iRecord = tag.getTagType() >> 8;
            IptcEntryMetaI meta = getEntryMeta( iRecord, tag.getTagType() & 0xFF );
            Object obj = dir.getObject( tag.getTagType() );
            Object[] rgValues = obj instanceof Object[] ? (Object[]) obj : new Object[]{ obj };
            for( Object value : rgValues )
            {
               col = col == null ? new IPTCEntryCollection() : col;
               col.add( iRecord, new IPTCEntry( meta, rawBytes( value, meta ) ) );
            }
         }
      }
      return col;
   }

   /** The dataset bytes of a value as metadata-extractor keeps it (raw text, a number or a charset name). */
   private static byte[] rawBytes( Object value, IptcEntryMetaI meta )
   {
      if( value instanceof StringValue )
      {
         return ( (StringValue) value ).getBytes();
      }
      if( value instanceof byte[] )
      {
         return (byte[]) value;
      }
      if( value instanceof Integer )
      {
         int i = (Integer) value;
         return meta.getMaxSize() == 1 ? new byte[]{ (byte) i } : new byte[]{ (byte) ( i >> 8 ), (byte) i };
      }
      // 1:90 is kept as the name of a Java charset; give back its ISO 2022 escape sequence
      String str = String.valueOf( value );
      if( "UTF-8".equals( str ) )
      {
         return new byte[]{ 0x1B, '%', 'G' };
      }
      if( "ISO-8859-1".equals( str ) )
      {
         return new byte[]{ 0x1B, '.', 'A' };
      }
      return str.getBytes( StandardCharsets.ISO_8859_1 );
   }
}
