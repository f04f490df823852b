package se.obmevo.corbit.common;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcBlock;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.w3c.dom.Document;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.properties.XMPProperty;

import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.Mp3File;

import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.xmp.IXMPManager;
import se.obmevo.xmp.IXMPModel;

/**
 * Small media files for the media tests, written with commons-imaging, mp3agic and PDFBox, and the handler
 * and XMP manager a caller hands in.
 */
public class MediaFixtures
{
   public static final String XMP = "<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
         + "<rdf:Description rdf:about='' xmlns:dc='http://purl.org/dc/elements/1.1/'>"
         + "<dc:title><rdf:Alt><rdf:li xml:lang='x-default'>Harbour at dawn</rdf:li></rdf:Alt></dc:title>"
         + "<dc:creator><rdf:Seq><rdf:li>Anna</rdf:li><rdf:li>Bo</rdf:li></rdf:Seq></dc:creator>"
         + "</rdf:Description></rdf:RDF></x:xmpmeta>";

   /**
    * A 100 x 50 JPEG at 300 pixels per inch (iUnits 1) or per centimetre (iUnits 2) with IPTC (2:05 Harbour,
    * 2:25 sea and sun, 2:90 Göteborg; 1:90 UTF-8 if fUtf8, else ISO-8859-1 text without 1:90), EXIF
    * (DateTimeOriginal, ExposureTime 1/100), XMP (dc:title, dc:creator) and the Photoshop paths "Outline" and
    * "Shadow".
    */
   public static File jpeg( File dir, String strName, int iUnits, int iDensity, boolean fUtf8 ) throws Exception
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write( new BufferedImage( 100, 50, BufferedImage.TYPE_INT_RGB ), "jpg", baos );
      byte[] rg = baos.toByteArray();
      // the JFIF APP0 that ImageIO writes first: units, then x and y density
      rg[13] = (byte) iUnits;
      rg[14] = rg[16] = (byte) ( iDensity >> 8 );
      rg[15] = rg[17] = (byte) iDensity;
      TiffOutputSet set = new TiffOutputSet();
      set.getOrCreateExifDirectory().add( ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2020:01:02 03:04:05" );
      set.getOrCreateExifDirectory().add( ExifTagConstants.EXIF_TAG_EXPOSURE_TIME, RationalNumber.valueOf( 0.01 ) );
      baos = new ByteArrayOutputStream();
      new ExifRewriter().updateExifMetadataLossless( rg, baos, set );
      List<IptcRecord> lstRecords = new ArrayList<IptcRecord>();
      lstRecords.add( new IptcRecord( IptcTypes.OBJECT_NAME, "Harbour" ) );
      lstRecords.add( new IptcRecord( IptcTypes.KEYWORDS, "sea" ) );
      lstRecords.add( new IptcRecord( IptcTypes.KEYWORDS, "sun" ) );
      lstRecords.add( new IptcRecord( IptcTypes.CITY, "G\u00f6teborg" ) );
      List<IptcBlock> lstBlocks = new ArrayList<IptcBlock>();
      lstBlocks.add( new IptcBlock( 2000, "Outline".getBytes( StandardCharsets.US_ASCII ), new byte[26] ) );
      lstBlocks.add( new IptcBlock( 2001, "Shadow".getBytes( StandardCharsets.US_ASCII ), new byte[26] ) );
      lstBlocks.add( new IptcBlock( 2999, new byte[0], "\u0007Outline".getBytes( StandardCharsets.US_ASCII ) ) );
      rg = baos.toByteArray();
      baos = new ByteArrayOutputStream();
      new JpegIptcRewriter().writeIptc( rg, baos, new PhotoshopApp13Data( lstRecords, lstBlocks, fUtf8 ) );
      rg = baos.toByteArray();
      baos = new ByteArrayOutputStream();
      new JpegXmpRewriter().updateXmpXml( rg, baos, XMP );
      File file = new File( dir, strName );
      Files.write( file.toPath(), baos.toByteArray() );
      return file;
   }

   /** A PNG of 64 x 32 pixels without metadata. */
   public static File png( File dir ) throws Exception
   {
      File file = new File( dir, "plain.png" );
      ImageIO.write( new BufferedImage( 64, 32, BufferedImage.TYPE_INT_RGB ), "png", file );
      return file;
   }

   /**
    * An MP3 of 20 silent frames with an ID3v1.1 tag and an ID3v2.3 tag (title "First Song v2", track 3/12).
    */
   public static File mp3( File dir ) throws Exception
   {
      File fileRaw = new File( dir, "raw.mp3" );
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      for( int i = 0; i < 20; i++ )
      {
         baos.write( new byte[]{ (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0 } );
         baos.write( new byte[413] );
      }
      Files.write( fileRaw.toPath(), baos.toByteArray() );
      Mp3File mp3 = new Mp3File( fileRaw );
      ID3v1Tag tag1 = new ID3v1Tag();
      tag1.setArtist( "The Band" );
      tag1.setAlbum( "Blue Album v1" );
      tag1.setTitle( "First Song" );
      tag1.setComment( "nice" );
      tag1.setGenre( 17 );
      tag1.setYear( "1998" );
      tag1.setTrack( "3" );
      ID3v23Tag tag2 = new ID3v23Tag();
      tag2.setArtist( "The Band" );
      tag2.setAlbum( "Blue Album" );
      tag2.setTitle( "First Song v2" );
      tag2.setComment( "nice" );
      tag2.setGenre( 17 );
      tag2.setYear( "1999" );
      tag2.setTrack( "3/12" );
      mp3.setId3v1Tag( tag1 );
      mp3.setId3v2Tag( tag2 );
      File file = new File( dir, "song.mp3" );
      mp3.save( file.getPath() );
      return file;
   }

   /** A PDF of three A4 pages; the first has a trim box of 100 x 50 mm. */
   public static File pdf( File dir ) throws Exception
   {
      File file = new File( dir, "doc.pdf" );
      try( PDDocument doc = new PDDocument() )
      {
         for( int i = 0; i < 3; i++ )
         {
            doc.addPage( new PDPage( PDRectangle.A4 ) );
         }
         doc.getPage( 0 ).setTrimBox( new PDRectangle( 10, 10, 100 * 72 / 25.4f, 50 * 72 / 25.4f ) );
         doc.save( file );
      }
      return file;
   }

   /** Renders macro text for a source file, with a fresh handler unless one is given. */
   public static String render( String strText, File file, HandlingModel handler ) throws Exception
   {
      return CorbitMacroUtil.renderMacro( CorbitMacroUtil.parseMacroText( strText ), handler == null ? new Handler() : handler,
            null, file == null ? null : new FTFile( file ), null, null ).toString();
   }

   /**
    * The handler a caller's server makes for an item in a workflow.
    */
   public static class Handler extends HandlingModel
   {
      private static final long serialVersionUID = 1L;

      @Override
      public FTFile getLocalFtpFile( LFtpFile objFtpFile, boolean fLoadIfNeeded )
      {
         return null;
      }

      @Override
      public void log( Level level, String strMessage )
      {
      }

      @Override
      public void log( Level level, String strMessage, Throwable t )
      {
      }

      @Override
      public AWorkflowSourceModel getSource()
      {
         return null;
      }

      @Override
      public LiveWorkflowModel getWorkflow()
      {
         return null;
      }
   }

   /**
    * The XMP manager a caller hands in with FTUtil.setXMPManager: a "prefix:name" of a namespace known to
    * xmpcore gives a model that reads that property with xmpcore, an array as its items joined with ", ".
    */
   public static class XMPManager implements IXMPManager
   {
      @Override
      public IXMPModel getXMP( String strName )
      {
         int iColon = strName.indexOf( ':' );
         String strNamespace = iColon > 0 ? getNamespaceURIForPrefix( strName.substring( 0, iColon ) ) : null;
         return strNamespace == null ? null : docXMP -> value( docXMP, strNamespace, strName );
      }

      @Override
      public String getNamespaceURIForPrefix( String strPrefix )
      {
         return XMPMetaFactory.getSchemaRegistry().getNamespaceURI( strPrefix );
      }

      private static String value( Document docXMP, String strNamespace, String strName ) throws TransformerException
      {
         StringWriter sw = new StringWriter();
         TransformerFactory.newInstance().newTransformer().transform( new DOMSource( docXMP ), new StreamResult( sw ) );
         try
         {
            XMPMeta meta = XMPMetaFactory.parseFromString( sw.toString() );
            XMPProperty prop = meta.getProperty( strNamespace, strName );
            if( prop == null || !prop.getOptions().isArray() )
            {
               return prop == null ? "" : prop.getValue();
            }
            List<String> lst = new ArrayList<String>();
            for( int i = 1; i <= meta.countArrayItems( strNamespace, strName ); i++ )
            {
               lst.add( meta.getArrayItem( strNamespace, strName, i ).getValue() );
            }
            return String.join( ", ", lst );
         }
         catch( XMPException e )
         {
            throw new TransformerException( e );
         }
      }
   }
}
