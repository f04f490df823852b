/*
 * Runs CorbitExample.main on a temporary folder and a small JPEG with IPTC fields, then checks its
 * standard output line by line. The example saves a workflow setup to example-workflow.xml in the
 * folder and loads it back. It then prints the setup's components and links, the next daily scan
 * time, a renamed file name and the image's data. Because main changes state for the whole JVM,
 * the test saves System.out, both utils and the log level first and restores them in a finally
 * block, whatever main does.
 */
package se.obmevo.corbit.common.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.corbit.common.IWComponentUtil;
import se.obmevo.corbit.common.IWSourceUtil;
import se.obmevo.corbit.common.MediaFixtures;
import se.obmevo.corbit.common.util.CorbitSourceUtil;
import se.obmevo.corbit.common.util.CorbitWorkflowComponentUtil;
import se.obmevo.core.LUtil;

/**
 * The example run as its README command runs it, on a folder and a small JPEG with IPTC.
 */
public class CorbitExampleTest
{
   @TempDir
   Path mdir;

   @Test
   void examplePrintsTheLoadedSetupScheduleRenderedNameAndImageData() throws Exception
   {
      File fileFolder = mdir.toFile();
      File file = MediaFixtures.jpeg( fileFolder, "harbour.jpg", 1, 300, true );
      // The date is taken before and after the run, so a run that crosses midnight still matches
      // one of them.
      String strBefore = LocalDate.now().format( DateTimeFormatter.BASIC_ISO_DATE );
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The example installs its utils and log level for the whole JVM; they are put back afterwards.
      PrintStream out = System.out;
      IWComponentUtil utilComponent = CorbitWorkflowComponentUtil.getWorkflowComponentUtil();
      IWSourceUtil utilSource = CorbitSourceUtil.getSourceUtil();
      Level level = LUtil.getLogManager().getLogLevel();
      System.setOut( new PrintStream( baos, true, StandardCharsets.UTF_8 ) );
      try
      {
         // The first argument is the folder the example saves to and scans; the second is the
         // image it reads.
         CorbitExample.main( new String[] { fileFolder.getPath(), file.getPath() } );
      }
      finally
      {
         System.setOut( out );
         CorbitWorkflowComponentUtil.setWorkflowComponentUtil( utilComponent );
         CorbitSourceUtil.setSourceUtil( utilSource );
         LUtil.getLogManager().setLogLevel( level.getName() );
      }
      String strAfter = LocalDate.now().format( DateTimeFormatter.BASIC_ISO_DATE );
      List<String> lstLine = baos.toString( StandardCharsets.UTF_8 ).lines().toList();

      // The setup read back from its XML file: three components and the two links between them.
      File fileXML = new File( fileFolder, "example-workflow.xml" );
      assertTrue( fileXML.isFile() );
      assertEquals( List.of( "Saved " + fileXML + " and loaded 'Example workflow':",
            "  component system.source.folder 'Watch folder'",
            "  component system.filter.file 'Files only'",
            "  component system.action.copy 'Copy'",
            "  link 'Watch folder' INITIAL -> 'Files only' input",
            "  link 'Files only' pass -> 'Copy' input" ), lstLine.subList( 0, 6 ) );
      // The daily schedule at 06:00, today or tomorrow.
      assertTrue( lstLine.get( 6 ).matches( "Next scan of " + Pattern.quote( fileFolder.getAbsolutePath() )
            + " \\(DAILY\\): \\d{4}-\\d\\d-\\d\\d 06:00" ), lstLine.get( 6 ) );
      // The rendered name follows the first ': ' on its line. It is the file's base name, an
      // underscore and the date as yyyyMMdd.
      String strName = lstLine.get( 7 ).substring( lstLine.get( 7 ).indexOf( ": " ) + 2 );
      assertTrue( strName.equals( "harbour_" + strBefore + ".jpg" ) || strName.equals( "harbour_" + strAfter + ".jpg" ),
            lstLine.get( 7 ) );
      // 100 x 50 pixels at 300 pixels per inch, and the IPTC fields of the fixture.
      String strImage = lstLine.get( 8 );
      // width.mm comes from 100 px at 300 px per inch: 100 / 300 * 25.4 = 8.4666..., so only its
      // leading digits are matched.
      assertTrue( strImage.startsWith( "Image data: {" ) && strImage.contains( "width.px=100" ) && strImage.contains( "height.px=50" )
            && strImage.contains( "resolution.x=300.0" ) && strImage.contains( "width.mm=8.466" ), strImage );
      assertEquals( List.of( "IPTC 2:05 Harbour", "IPTC 2:25 sea, sun", "IPTC 2:90 G\u00f6teborg" ), lstLine.subList( 9, 12 ) );
      // The output must be exactly twelve lines, so nothing else may be printed.
      assertEquals( 12, lstLine.size() );
   }
}
