/*
 * Writes JPEG, PNG, MP3 and PDF files through MediaFixtures into a temporary folder for each test.
 * It then checks the FTUtil loaders for IPTC, Exif, XMP, MP3 tags and image data, and the macros
 * that MediaFixtures.render expands against the same files. Each test builds its own files, so the
 * only state the tests share is the XMP manager set through FTUtil.setXMPManager, which stays in
 * place for any test that runs later. A handler passed to render receives the values that a macro
 * stores rather than prints.
 */
package se.obmevo.corbit.common.macro.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.blinkenlights.jid3.ID3Exception;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mpatric.mp3agic.Mp3File;

import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.MediaFixtures;
import se.obmevo.corbit.common.util.FTUtil;

/**
 * The media macros and the FTUtil readers behind them, on files the tests write (ImageMagick's identify and
 * ExifTool must be installed).
 */
public class MediaMacroTest
{
   /**
    * JUnit gives every test a fresh folder, so several tests can write a file named red.jpg
    * without clashing.
    */
   @TempDir
   File mdir;

   @Test
   public void iptcReadIntoFieldsWithRepeatsJoined() throws Exception
   {
      // The fourth and fifth arguments give the resolution unit and value: 1 with 300 here, and 2
      // with 100 for pixels per centimetre further down. The boolean chooses whether the IPTC text
      // is stored as UTF-8, which the second file below uses.
      File fileLatin = MediaFixtures.jpeg( mdir, "latin.jpg", 1, 300, false );
      // loadIPTC keys the map by dataset number, and the repeated entries under 25 come back as
      // one string joined with ", ".
      Map<Integer, String> map = FTUtil.loadIPTC( new FTFile( fileLatin ) );
      assertEquals( "Harbour", map.get( 5 ) );
      assertEquals( "sea, sun", map.get( 25 ) );
      // IIM text without a coded character set (1:90) is ISO-8859-1, whatever the platform charset
      assertEquals( "G\u00f6teborg", map.get( 90 ) );
      File fileUtf8 = MediaFixtures.jpeg( mdir, "utf8.jpg", 1, 300, true );
      assertEquals( "G\u00f6teborg", FTUtil.loadIPTC( new FTFile( fileUtf8 ) ).get( 90 ) );
      // A dataset the file lacks renders as nothing, so the output ends with the bare separator.
      assertEquals( "sea, sun|", MediaFixtures.render( "%IPTC[25]%|%IPTC[116]%", fileLatin, null ) );
      // A PNG has no IPTC block and gives an empty map rather than an error; only a null file
      // throws, with the message checked below.
      assertTrue( FTUtil.loadIPTC( new FTFile( MediaFixtures.png( mdir ) ) ).isEmpty() );
      assertEquals( "No file to read IPTC data from", assertThrows( IOException.class, () -> FTUtil.loadIPTC( null ) ).getMessage() );
   }

   @Test
   public void exifOfJpeg() throws Exception
   {
      File file = MediaFixtures.jpeg( mdir, "red.jpg", 1, 300, false );
      // The non-numeric key x renders empty instead of failing the whole string.
      assertEquals( "2020:01:02 03:04:05|0.01|", MediaFixtures.render( "%EXIF[36867]%|%EXIF[33434]%|%EXIF[x]%", file, null ) );
      // A PNG gives an empty Exif map, not an exception.
      assertTrue( FTUtil.loadExif( new FTFile( MediaFixtures.png( mdir ) ), null ).isEmpty() );
   }

   @Test
   public void xmpThroughHandedInManager() throws Exception
   {
      // The manager is held statically by FTUtil, so it stays set for every test that runs after
      // this one.
      FTUtil.setXMPManager( new MediaFixtures.XMPManager() );
      File file = MediaFixtures.jpeg( mdir, "red.jpg", 1, 300, false );
      File filePng = MediaFixtures.png( mdir );
      // dc:creator holds two values, joined with ", ". An unknown property renders empty. A second
      // argument names another file to read, here the PNG, which has no XMP and also renders
      // empty.
      assertEquals( "Harbour at dawn|Anna, Bo||", MediaFixtures.render(
            "%XMP[dc:title]%|%XMP[dc:creator]%|%XMP[xx:none]%|%XMP[dc:title," + filePng.getAbsolutePath() + "]%", file, null ) );
   }

   @Test
   public void mp3TagsWithV2BeforeV1() throws Exception
   {
      File file = MediaFixtures.mp3( mdir );
      assertEquals( "First Song v2|The Band|Blue Album|nice|Rock|1999|3|12", MediaFixtures.render(
            "%MP3_TITLE%|%MP3_ARTIST%|%MP3_ALBUM%|%MP3_COMMENT%|%MP3_GENRE%|%MP3_YEAR%|%MP3_TRACK%|%MP3_TRACKCOUNT%", file, null ) );
      // a v2 tag without album and year frames keeps the v1 album and year
      Mp3File mp3 = new Mp3File( file );
      // Dropping the v2 album and year frames leaves the v1 tag as the only source for those two
      // fields, while the title still comes from v2.
      mp3.getId3v2Tag().clearFrameSet( "TALB" );
      mp3.getId3v2Tag().clearFrameSet( "TYER" );
      File fileV1 = new File( mdir, "v1.mp3" );
      mp3.save( fileV1.getPath() );
      assertEquals( "First Song v2|Blue Album v1|1998", MediaFixtures.render( "%MP3_TITLE%|%MP3_ALBUM%|%MP3_YEAR%", fileV1, null ) );
      File fileText = new File( mdir, "text.mp3" );
      // A file with no ID3 data at all makes loadMP3 throw ID3Exception rather than return empty
      // tags.
      Files.writeString( fileText.toPath(), "no frames here" );
      assertThrows( ID3Exception.class, () -> FTUtil.loadMP3( new FTFile( fileText ) ) );
   }

   @Test
   public void imageSizeResolutionAndColourSpace() throws Exception
   {
      File file = MediaFixtures.jpeg( mdir, "red.jpg", 1, 300, false );
      Map<String, Object> map = FTUtil.loadImageData( new FTFile( file ), null );
      // The map mixes value types: colorspace and width.px are strings, while resolution.x is a
      // Double.
      assertTrue( map.get( "colorspace" ).toString().startsWith( "DirectClass " ), map.toString() );
      assertEquals( 300.0, map.get( "resolution.x" ) );
      assertEquals( "100", map.get( "width.px" ) );
      // The fixture is 100 x 50 px at 300 px per inch, so 100 / 300 x 25.4 = 8.4667 mm wide and 50
      // / 300 x 25.4 = 4.2333 mm high; the cm unit renders empty here.
      assertEquals( "100|8.466666666666665|4.2333333333333325|", MediaFixtures.render(
            "%IMAGE_WIDTH%|%IMAGE_WIDTH[mm]%|%IMAGE_HEIGHT[mm]%|%IMAGE_HEIGHT[cm]%", file, null ) );
      // a resolution in pixels per centimetre: 100 px at 100 px/cm are 10 mm
      File fileCm = MediaFixtures.jpeg( mdir, "cm.jpg", 2, 100, false );
      // width.mm comes back as a string, hence the parse and the tolerance on the computed 10 mm.
      assertEquals( 10.0, Double.parseDouble( (String) FTUtil.loadImageData( new FTFile( fileCm ), null ).get( "width.mm" ) ), 1e-9 );
   }

   @Test
   public void pageCountAndPageBox() throws Exception
   {
      // The PDF has three pages. The number in the dimension macros sets the decimals shown: 0
      // gives 100 x 50 and 1 gives 100.0. mediaBox measures a different box, 297 high, and a path
      // to a missing file gives a page count of 0.
      File file = MediaFixtures.pdf( mdir );
      // FILE_DIMENSION without boxes prefers the trim box
      assertEquals( "3|100 x 50|100.0|297|0", MediaFixtures.render( "%FILE_PAGE_COUNT%|%FILE_DIMENSION[0]%|"
            + "%FILE_DIMENSION_W[1,trimBox]%|%FILE_DIMENSION_H[0,mediaBox]%|%FILE_PAGE_COUNT[" + new File( mdir, "none.pdf" ) + "]%",
            file, null ) );
      // An image counts as one page, and its size is given in millimetres: 8.4667 x 4.2333 mm at
      // one decimal is 8.5 x 4.2.
      File fileImage = MediaFixtures.jpeg( mdir, "red.jpg", 1, 300, false );
      assertEquals( "1|8.5 x 4.2", MediaFixtures.render( "%FILE_PAGE_COUNT%|%FILE_DIMENSION[1]%", fileImage, null ) );
   }

   @Test
   public void clippingPathNames() throws Exception
   {
      File file = MediaFixtures.jpeg( mdir, "clip.jpg", 1, 300, false );
      MediaFixtures.Handler handler = new MediaFixtures.Handler();
      // The list macro prints nothing. It stores the path names in a weak bucket, named
      // clippingpath-list by default or by the second argument, here paths.
      assertEquals( "", MediaFixtures.render( "%CLIPPING_PATH_LIST%%CLIPPING_PATH_LIST[,paths]%", file, handler ) );
      assertEquals( List.of( "Outline", "Shadow" ), handler.getWeakBucketValue( "clippingpath-list" ) );
      assertEquals( List.of( "Outline", "Shadow" ), handler.getWeakBucketValue( "paths" ) );
      // Rendering for a PNG overwrites the default bucket with an empty list rather than leaving
      // the JPEG's names in place.
      MediaFixtures.render( "%CLIPPING_PATH_LIST%", MediaFixtures.png( mdir ), handler );
      assertEquals( List.of(), handler.getWeakBucketValue( "clippingpath-list" ) );
   }
}
