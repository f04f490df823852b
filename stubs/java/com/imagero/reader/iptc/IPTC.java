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

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.StringValue;
import com.drew.metadata.Tag;
import com.drew.metadata.iptc.IptcDirectory;
import com.imagero.reader.IOParameterBlock;

/**
 * IPTC IIM reader and the table of known datasets (IIM 4.2, records 1 and 2, plus registered custom ones).
 */
public class IPTC
{
   /** Types of dataset values. */
   public enum MetaType
   {
      TYPE_STRING, TYPE_DIGITS, TYPE_DATE, TYPE_TIME, TYPE_BINARY, TYPE_CUSTOM
   }

   private static final Map<Integer, IptcEntryMetaI> MAP_META = new HashMap<Integer, IptcEntryMetaI>();
   private static final Map<Integer, IptcEntryMetaI> MAP_CUSTOM = new HashMap<Integer, IptcEntryMetaI>();

   static
   {
      MetaType s = MetaType.TYPE_STRING, n = MetaType.TYPE_DIGITS, d = MetaType.TYPE_DATE, t = MetaType.TYPE_TIME,
            b = MetaType.TYPE_BINARY;
      Object[] rg = {
            1, 0, "Model Version", 2, b, 1, 5, "Destination", 1024, s, 1, 20, "File Format", 2, b,
            1, 22, "File Format Version", 2, b, 1, 30, "Service Identifier", 10, s, 1, 40, "Envelope Number", 8, n,
            1, 50, "Product I.D.", 32, s, 1, 60, "Envelope Priority", 1, n, 1, 70, "Date Sent", 8, d,
            1, 80, "Time Sent", 11, t, 1, 90, "Coded Character Set", 32, b, 1, 100, "UNO", 80, s,
            1, 120, "ARM Identifier", 2, b, 1, 122, "ARM Version", 2, b,
            2, 0, "Record Version", 2, b, 2, 3, "Object Type Reference", 67, s,
            2, 4, "Object Attribute Reference", 68, s, 2, 5, "Object Name", 64, s, 2, 7, "Edit Status", 64, s,
            2, 8, "Editorial Update", 2, n, 2, 10, "Urgency", 1, n, 2, 12, "Subject Reference", 236, s,
            2, 15, "Category", 3, s, 2, 20, "Supplemental Category", 32, s, 2, 22, "Fixture Identifier", 32, s,
            2, 25, "Keywords", 64, s, 2, 26, "Content Location Code", 3, s, 2, 27, "Content Location Name", 64, s,
            2, 30, "Release Date", 8, d, 2, 35, "Release Time", 11, t, 2, 37, "Expiration Date", 8, d,
            2, 38, "Expiration Time", 11, t, 2, 40, "Special Instructions", 256, s, 2, 42, "Action Advised", 2, n,
            2, 45, "Reference Service", 10, s, 2, 47, "Reference Date", 8, d, 2, 50, "Reference Number", 8, n,
            2, 55, "Date Created", 8, d, 2, 60, "Time Created", 11, t, 2, 62, "Digital Creation Date", 8, d,
            2, 63, "Digital Creation Time", 11, t, 2, 65, "Originating Program", 32, s,
            2, 70, "Program Version", 10, s, 2, 75, "Object Cycle", 1, s, 2, 80, "By-line", 32, s,
            2, 85, "By-line Title", 32, s, 2, 90, "City", 32, s, 2, 92, "Sub-location", 32, s,
            2, 95, "Province/State", 32, s, 2, 100, "Country/Primary Location Code", 3, s,
            2, 101, "Country/Primary Location Name", 64, s, 2, 103, "Original Transmission Reference", 32, s,
            2, 105, "Headline", 256, s, 2, 110, "Credit", 32, s, 2, 115, "Source", 32, s,
            2, 116, "Copyright Notice", 128, s, 2, 118, "Contact", 128, s, 2, 120, "Caption/Abstract", 2000, s,
            2, 122, "Writer/Editor", 32, s, 2, 125, "Rasterized Caption", 7360, b, 2, 130, "Image Type", 2, s,
            2, 131, "Image Orientation", 1, s, 2, 135, "Language Identifier", 3, s, 2, 150, "Audio Type", 2, s,
            2, 151, "Audio Sampling Rate", 6, n, 2, 152, "Audio Sampling Resolution", 2, n,
            2, 153, "Audio Duration", 6, n, 2, 154, "Audio Outcue", 64, s,
            2, 200, "ObjectData Preview File Format", 2, b, 2, 201, "ObjectData Preview File Format Version", 2, b,
            2, 202, "ObjectData Preview Data", 256000, b };
      for( int i = 0; i < rg.length; i += 5 )
      {
         MAP_META.put( key( (Integer) rg[i], (Integer) rg[i + 1] ), new EntryMeta( (Integer) rg[i], (Integer) rg[i + 1],
               (String) rg[i + 2], (Integer) rg[i + 3], (MetaType) rg[i + 4] ) );
      }
   }

   private static int key( int iRecord, int iDataset )
   {
      return ( iRecord << 8 ) | iDataset;
   }

   /**
    * The description of a dataset: a registered custom one first, then the IIM table; a dataset known to
    * neither is named "unknown" (custom type, unlimited size). Never null.
    */
   public static IptcEntryMetaI getEntryMeta( int iRecord, int iDataset )
   {
      synchronized( MAP_CUSTOM )
      {
         IptcEntryMetaI meta = MAP_CUSTOM.get( key( iRecord, iDataset ) );
         if( meta != null )
         {
            return meta;
         }
      }
      IptcEntryMetaI meta = MAP_META.get( key( iRecord, iDataset ) );
      return meta != null ? meta : new EntryMeta( iRecord, iDataset, "unknown", Long.MAX_VALUE, MetaType.TYPE_CUSTOM );
   }

   static void registerCustom( int iRecord, int iDataset, IptcEntryMetaI meta )
   {
      synchronized( MAP_CUSTOM )
      {
         MAP_CUSTOM.put( key( iRecord, iDataset ), meta );
      }
   }

   static void unregisterCustom( int iRecord, int iDataset, IptcEntryMetaI meta )
   {
      synchronized( MAP_CUSTOM )
      {
         MAP_CUSTOM.remove( key( iRecord, iDataset ), meta );
      }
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
