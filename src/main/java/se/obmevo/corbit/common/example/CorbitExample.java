/*
 * Runs the library end to end from the command line. It checks for a folder and a file argument,
 * installs the caller-side component and source utils, builds a three-component workflow from the
 * component util and wires it in the setup's map. The setup is written as formatted UTF-8 XML into
 * the folder and read back into a fresh model, and the reloaded IDs are resolved through the same
 * util to print components and links by name. It then prints the source's next scan, the rendered
 * file name template and, when the file name suggests an image type, the image data and IPTC
 * sorted by key. Any failing step ends the run with its exception.
 */
package se.obmevo.corbit.common.example;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.FTIPTCManager;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.corbit.common.WorkflowComponentIDModel;
import se.obmevo.corbit.common.WorkflowMapLinkModel;
import se.obmevo.corbit.common.WorkflowMapModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionCopyModel;
import se.obmevo.corbit.common.wcomponent.filter.FilterFileModel;
import se.obmevo.corbit.common.wcomponent.source.SourceFolderModel;
import se.obmevo.core.LUtil;

/**
 * A caller of the library in one run: it hands in its component and source utils, builds a
 * workflow (folder source, file filter, copy action) and saves and loads it as XML, prints the
 * source's next scan, renders a file name template for a file and prints the file's image data
 * and IPTC when it is an image.
 *
 * <pre>
 * java se.obmevo.corbit.common.example.CorbitExample &lt;folder&gt; &lt;file&gt;
 * </pre>
 */
public class CorbitExample
{
   /** The file name template rendered for the file. */
   public static final String TEMPLATE = "%F%_%D[yyyyMMdd]%.%E%";

   /**
    * Run the example.
    *
    * @param rgstrArgs The folder to watch (the setup XML is saved in it) and a file.
    * @throws Exception If a step fails.
    */
   public static void main( String[] rgstrArgs ) throws Exception
   {
      // Exactly two arguments are needed, because both are read by index below. Without the exit,
      // fewer arguments would fail on the array access instead of printing the usage.
      if ( rgstrArgs.length != 2 )
      {
         System.err.println( "Usage: CorbitExample <folder> <file>" );
         // Exits with status 2 to show that the usage was wrong, as distinct from a step failing
         // later.
         System.exit( 2 );
      }
      File fileFolder = new File( rgstrArgs[0] );
      File file = new File( rgstrArgs[1] );

      // What the library expects from its caller: components by class ID, and a keeper of detected items.
      ExampleComponentUtil util = ExampleComponentUtil.install();
      ExampleSourceUtil.install();
      // The library logs through java.util.logging; this caller wants only its warnings.
      LUtil.getLogManager().setLogLevel( "WARNING" );

      // A folder source scanned daily at 06:00, a file filter and a copy action.
      SourceFolderModel source = (SourceFolderModel) util.createWComponent( CorbitConstants.WCMP_SOURCE_FOLDER );
      // The util returned by install is the one that creates every component here, registers them
      // and later finds them by VCID, so the same instance must be used throughout.
      source.setName( "Watch folder" );
      source.setHotfolder( fileFolder.getAbsolutePath() );
      // DAILY reads the interval as days and runs at the start time, so an interval of 1 with a
      // start of 6, 0 schedules a scan every day at 06:00. The setters return the schedule, which
      // lets them be chained.
      source.setSchedule( new ScheduleModel( ScheduleTask.DAILY ).setInterval( 1 ).setStartTime( 6, 0 ) );
      FilterFileModel filter = (FilterFileModel) util.createWComponent( CorbitConstants.WCMP_FILTER_FILE );
      filter.setName( "Files only" );
      ActionCopyModel copy = (ActionCopyModel) util.createWComponent( CorbitConstants.WCMP_ACTION_COPY );
      copy.setName( "Copy" );
      copy.setIgnoreIfSame( true );

      // The setup's map holds the components by ID and the links between their connectors.
      WorkflowSetupModel setup = new WorkflowSetupModel();
      setup.setName( "Example workflow" );
      WorkflowMapModel map = setup.getWorkflowMap();
      // Each component is both registered with the util and added to the map by VCID, VIID and
      // class ID. The map keeps only these IDs, so the registration is what lets the reloaded IDs
      // be turned back into models below.
      for ( IWComponentModel mod : new IWComponentModel[] { source, filter, copy } )
      {
         util.addWComponent( mod );
         map.addWorkflowItem( mod.getVCID(), mod.getVIID(), mod.getClassID() );
      }
      // The source's connector is named by the initial link ID and is linked to the filter's
      // input. The second link joins the filter's pass connector to the copy's input, so only
      // passing items reach the copy; the no-pass and pass-on connectors stay unlinked.
      map.addToList( WorkflowMapModel.P_WCMP_LINK_LIST, new WorkflowMapLinkModel( source.getVIID(),
            CorbitConstants.WORKFLOW_MAP_LINK_INITIAL_ID, filter.getVIID(), filter.getConnectorInputUID() ) );
      map.addToList( WorkflowMapModel.P_WCMP_LINK_LIST, new WorkflowMapLinkModel( filter.getVIID(),
            filter.getConnectorPassUID(), copy.getVIID(), copy.getConnectorInputUID() ) );

      // Save to XML and load it back.
      File fileXML = new File( fileFolder, "example-workflow.xml" );
      // The XML is formatted and written as UTF-8 into the watched folder itself, then read back
      // with the same charset so that names with non-ASCII characters survive the round trip.
      Files.write( fileXML.toPath(), LUtil.formatXML( setup.toXML() ).getBytes( StandardCharsets.UTF_8 ) );
      WorkflowSetupModel setupLoaded = new WorkflowSetupModel();
      // Loading into a fresh model, not the one that was saved, means the name, components and
      // links printed below are only what the XML carried.
      setupLoaded.setXML( LUtil.string2Element( new String( Files.readAllBytes( fileXML.toPath() ), StandardCharsets.UTF_8 ) ) );
      System.out.println( "Saved " + fileXML + " and loaded '" + setupLoaded.getName() + "':" );
      // Keyed by VIID, because links name their ends by VIID; this lets each link print the names
      // of its two components. A VIID missing from the map would print as null.
      Map<String, String> mapName = new HashMap<>();
      for ( WorkflowComponentIDModel id : setupLoaded.getWorkflowMap().getWorkflowItemIDs() )
      {
         // The model is found through the util by VCID, which works only because the same util
         // registered the components earlier in this run; the XML itself holds no component
         // settings here.
         IWComponentModel mod = util.getModelWithVCID( id.getVCID() );
         mapName.put( id.getVIID(), mod.getName() );
         System.out.println( "  component " + id.getClassID() + " '" + mod.getName() + "'" );
      }
      for ( WorkflowMapLinkModel link : setupLoaded.getWorkflowMap().getWorkflowLinks() )
      {
         System.out.println( "  link '" + mapName.get( link.getSourceComponentVIID() ) + "' " + link.getSourceConnectorUID()
               + " -> '" + mapName.get( link.getDestinationComponentVIID() ) + "' " + link.getDestinationConnectorUID() );
      }

      // The next scan of the source, as its schedule calculates it.
      System.out.println( String.format( "Next scan of %s (%s): %tF %<tR", source.getHotfolder(),
            source.getSchedule().getScheduleTask(), source.getSchedule().calculateNext( false ) ) );

      // A file name template rendered for the file.
      FTFile item = new FTFile( file );
      // The template is rendered against the FTFile wrapper of the file, with null as the second
      // argument, and printed next to the template so the two can be compared.
      System.out.println( "Rendered " + TEMPLATE + ": " + CorbitMacroUtil.renderMacroString( TEMPLATE, null, item ) );

      // Image data and IPTC of an image.
      String strType = URLConnection.guessContentTypeFromName( file.getName() );
      // guessContentTypeFromName goes by the file name's extension only, never the content. It
      // returns null for unknown names, so the null check is needed, and such a file is treated as
      // not an image.
      if ( strType != null && strType.startsWith( "image/" ) )
      {
         // Copying into a TreeMap sorts the image data by key, so the printed order is the same on
         // every run.
         System.out.println( "Image data: " + new TreeMap<>( FTUtil.loadImageData( item, null ) ) );
         // The TreeMap sorts the IPTC entries by their Integer dataset number in ascending order.
         for ( Map.Entry<Integer, String> entry : new TreeMap<>( FTUtil.loadIPTC( item ) ).entrySet() )
         {
            // The record version (2:00) is binary.
            if ( entry.getKey() != FTIPTCManager.RECORD_VERSION )
            {
               // %02d pads the dataset number to two digits, e.g. key 5 with value Oslo prints
               // "IPTC 2:05 Oslo".
               System.out.println( String.format( "IPTC 2:%02d %s", entry.getKey(), entry.getValue() ) );
            }
         }
      }
      else
      {
         // For an unknown extension strType is null, so this prints "(null)".
         System.out.println( file.getName() + " is not an image (" + strType + ")" );
      }
   }
}
