package se.obmevo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import se.obmevo.IFileItem;
import se.obmevo.LogListener;
import se.obmevo.ProcessResponse;
import se.obmevo.external.ExternalToolManager;
import se.obmevo.external.ImageMagick;

/**
 * Media helpers behind the media members of LUtil: outside commands, page counts (PDFBox for PDF files,
 * ImageMagick's identify for images) and page or image sizes in millimetres.
 */
public class LMediaUtil
{
   private static final ExternalToolManager TOOL_MANAGER = new ExternalToolManager();

   /** The manager of the outside tools; never null. */
   public static ExternalToolManager getExternalToolManager()
   {
      return TOOL_MANAGER;
   }

   /**
    * Runs a command (no shell) and waits for it. Never null: a command that cannot be started gives
    * result -1 with the reason as error text.
    */
   public static ProcessResponse runCommand( LogListener log, String... rgstrCommand )
   {
      if( rgstrCommand == null || rgstrCommand.length == 0 || rgstrCommand[0] == null )
      {
         return new ProcessResponse( -1, "", "No command to run" );
      }
      Charset cs = nativeCharset();
      Process process = null;
      try
      {
         process = new ProcessBuilder( rgstrCommand ).start();
         process.getOutputStream().close();
         final InputStream inErr = process.getErrorStream();
         final ByteArrayOutputStream baosErr = new ByteArrayOutputStream();
         Thread threadErr = new Thread( () -> {
            try
            {
               inErr.transferTo( baosErr );
            }
            catch( IOException e )
            {
               // the process ended or was stopped
            }
         }, "runCommand stderr" );
         threadErr.setDaemon( true );
         threadErr.start();
         byte[] rgOut = process.getInputStream().readAllBytes();
         int iResult = process.waitFor();
         threadErr.join();
         if( log != null )
         {
            log.log( Level.FINEST, "Ran " + Arrays.toString( rgstrCommand ) + ", result " + iResult );
         }
         return new ProcessResponse( iResult, new String( rgOut, cs ), new String( baosErr.toByteArray(), cs ) );
      }
      catch( IOException e )
      {
         if( log != null )
         {
            log.log( Level.WARNING, "Could not run " + Arrays.toString( rgstrCommand ), e );
         }
         return new ProcessResponse( -1, "", String.valueOf( e.getMessage() ) );
      }
      catch( InterruptedException e )
      {
         process.destroyForcibly();
         Thread.currentThread().interrupt();
         return new ProcessResponse( -1, "", "Interrupted while waiting for " + rgstrCommand[0] );
      }
   }

   private static Charset nativeCharset()
   {
      try
      {
         return Charset.forName( System.getProperty( "native.encoding", Charset.defaultCharset().name() ) );
      }
      catch( RuntimeException e )
      {
         return Charset.defaultCharset();
      }
   }

   /** True when the file starts with "%PDF". */
   public static boolean isPDF( File file ) throws IOException
   {
      byte[] rg = new byte[4];
      try( InputStream in = new FileInputStream( file ) )
      {
         return in.readNBytes( rg, 0, 4 ) == 4 && rg[0] == '%' && rg[1] == 'P' && rg[2] == 'D' && rg[3] == 'F';
      }
   }

   /**
    * The number of pages: of a PDF file with PDFBox, of an image (frames, e.g. of a multi-page TIFF) with
    * ImageMagick's identify.
    *
    * @throws IOException when the file cannot be read or is neither a PDF file nor an image
    */
   public static int getFilePageCount( IFileItem file, LogListener log ) throws IOException
   {
      File fileLocal = file.getLocalFile();
      if( isPDF( fileLocal ) )
      {
         try( PDDocument doc = Loader.loadPDF( fileLocal ) )
         {
            return doc.getNumberOfPages();
         }
      }
      ImageMagick im = (ImageMagick) getExternalToolManager().getExternalTool( ImageMagick.ID );
      String[] rgstrLines = identify( im, "%n\\n", fileLocal.getAbsolutePath(), log );
      return Integer.parseInt( rgstrLines[0].trim() );
   }

   /**
    * Runs identify -ping (resolution in pixels per inch) with a format on a file and gives the lines of its
    * output (at least one).
    */
   private static String[] identify( ImageMagick im, String strFormat, String strPath, LogListener log ) throws IOException
   {
      ProcessResponse response = runCommand( log, im.getIdentifyPath(), "-ping", "-units", "PixelsPerInch", "-format", strFormat,
            strPath );
      String strOut = response.getOutput().trim();
      if( response.getProcessResult() != 0 || strOut.isEmpty() )
      {
         throw new IOException( "identify could not read " + strPath + ": " + response.getError().trim() );
      }
      return strOut.split( "\\R" );
   }

   /**
    * The size in millimetres {width, height}: of a PDF file, the first page's first box in strBoxes (a comma
    * list such as "trimBox,mediaBox") that the page has, or else the first box's PDF default; of an image,
    * its first frame from ImageMagick's identify (72 dpi when the image has no resolution).
    */
   public static float[] getFileDimension( IFileItem file, ImageMagick im, String strBoxes, LogListener log ) throws IOException
   {
      File fileLocal = file.getLocalFile();
      if( isPDF( fileLocal ) )
      {
         try( PDDocument doc = Loader.loadPDF( fileLocal ) )
         {
            PDRectangle rect = pageBox( doc.getPage( 0 ), strBoxes );
            return new float[]{ rect.getWidth() * 25.4f / 72f, rect.getHeight() * 25.4f / 72f };
         }
      }
      String[] rgstr = identify( im, "%w %h %x %y\\n", fileLocal.getAbsolutePath(), log )[0].trim().split( "\\s+" );
      double dX = Double.parseDouble( rgstr[2] ), dY = Double.parseDouble( rgstr[3] );
      return new float[]{ (float) ( Double.parseDouble( rgstr[0] ) / ( dX > 0 ? dX : 72 ) * 25.4 ),
            (float) ( Double.parseDouble( rgstr[1] ) / ( dY > 0 ? dY : 72 ) * 25.4 ) };
   }

   private static PDRectangle pageBox( PDPage page, String strBoxes )
   {
      String[] rgstrBoxes = ( strBoxes == null || strBoxes.trim().isEmpty() ? "mediaBox" : strBoxes ).split( "," );
      for( String strBox : rgstrBoxes )
      {
         COSName name = boxName( strBox );
         boolean fInherit = COSName.MEDIA_BOX.equals( name ) || COSName.CROP_BOX.equals( name );
         if( name != null && ( fInherit ? PDPageTree.getInheritableAttribute( page.getCOSObject(), name ) != null
               : page.getCOSObject().containsKey( name ) ) )
         {
            return box( page, name );
         }
      }
      COSName name = boxName( rgstrBoxes[0] );
      return box( page, name == null ? COSName.MEDIA_BOX : name );
   }

   private static COSName boxName( String strBox )
   {
      switch( strBox.trim().toLowerCase( Locale.ROOT ) )
      {
         case "trimbox": return COSName.TRIM_BOX;
         case "mediabox": return COSName.MEDIA_BOX;
         case "cropbox": return COSName.CROP_BOX;
         case "bleedbox": return COSName.BLEED_BOX;
         case "artbox": return COSName.ART_BOX;
         default: return null;
      }
   }

   private static PDRectangle box( PDPage page, COSName name )
   {
      if( COSName.TRIM_BOX.equals( name ) )
      {
         return page.getTrimBox();
      }
      if( COSName.CROP_BOX.equals( name ) )
      {
         return page.getCropBox();
      }
      if( COSName.BLEED_BOX.equals( name ) )
      {
         return page.getBleedBox();
      }
      if( COSName.ART_BOX.equals( name ) )
      {
         return page.getArtBox();
      }
      return page.getMediaBox();
   }
}
