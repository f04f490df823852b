/*
 * Exercises the base model layer through concrete action, source, setup, cargo and XML models.
 * Each test builds a model, writes or changes it, and checks what a fresh instance, copy or
 * version reads back. One ExampleComponentUtil is installed before any test and kept in a static
 * field, so every test shares the same instance. Nested subclasses give a connection whose check
 * records its thread and the smallest XML model that renders a text property.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.example.ExampleComponentUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionCLIModel;
import se.obmevo.corbit.common.wcomponent.action.ActionCopyModel;
import se.obmevo.corbit.common.wcomponent.action.ActionRESTModel;
import se.obmevo.corbit.common.wcomponent.source.SourceEmailModel;
import se.obmevo.corbit.common.wcomponent.source.SourceFolderModel;
import se.obmevo.core.IComparableSetupModel;
import se.obmevo.core.NotificationChangeListener;
import se.obmevo.core.NotificationData;

/**
 * The jobs of the base model layer, through the first commit's own models: settings round trip, copies and
 * versions, legacy migration on load, the superseded connection-check thread, and the XML model's UID/merge.
 */
public class BaseModelJobsTest
{
   private static ExampleComponentUtil mutil;

   @BeforeAll
   static void installComponentUtil() throws Exception
   {
      mutil = ExampleComponentUtil.install();
   }

   @Test
   void componentSettingsRoundTripWithListsAndSubModels() throws Exception
   {
      // Round trip: the toXML of one instance is fed to setXML of a fresh one, which must restore
      // the name, both set flags and all three IDs, while the unset modification-time flag comes
      // back false.
      ActionCopyModel copy = new ActionCopyModel();
      copy.setName( "Copy to archive" );
      copy.setCreateLink( true );
      copy.setIgnoreIfSame( true );
      ActionCopyModel copyLoaded = new ActionCopyModel();
      copyLoaded.setXML( copy.toXML() );
      assertEquals( "Copy to archive", copyLoaded.getName() );
      assertTrue( copyLoaded.isCreatingLink() && copyLoaded.isIgnoreIfSame() );
      assertFalse( copyLoaded.isSetModificationTime() );
      assertEquals( copy.getVCID(), copyLoaded.getVCID() );
      assertEquals( copy.getVIID(), copyLoaded.getVIID() );
      assertEquals( copy.getUID(), copyLoaded.getUID() );

      // A list of sub-models and a list of strings.
      ActionRESTModel rest = new ActionRESTModel();
      rest.setURI( "http://127.0.0.1/api" );
      rest.addToList( ActionRESTModel.P_HEADER_LIST, new RESTHeaderModel( "Accept", "text/xml" ) );
      rest.addToList( ActionRESTModel.P_HEADER_LIST, new RESTHeaderModel( "X-Id", "7" ) );
      ActionRESTModel restLoaded = new ActionRESTModel();
      restLoaded.setXML( rest.toXML() );
      assertEquals( "http://127.0.0.1/api", restLoaded.getURI() );
      assertEquals( 2, restLoaded.getHeaders().size() );
      assertEquals( "X-Id", restLoaded.getHeaders().get( 1 ).getKey() );
      assertEquals( "7", restLoaded.getHeaders().get( 1 ).getValue() );

      ActionCLIModel cli = new ActionCLIModel();
      cli.addToList( ActionCLIModel.P_PARAMETER_LIST, "-v" );
      // Inserting at index 0 puts "convert" before "-v", so the round trip also has to keep list
      // order: [convert, -v].
      cli.addToList( ActionCLIModel.P_PARAMETER_LIST, 0, "convert" );
      ActionCLIModel cliLoaded = new ActionCLIModel();
      cliLoaded.setXML( cli.toXML() );
      List<String> lstParam = new ArrayList<String>();
      cliLoaded.getParameters().forEach( lstParam::add );
      assertEquals( List.of( "convert", "-v" ), lstParam );

      // A sub-model kept as XML: the workflow map of a setup follows its changes and is rebuilt on load.
      WorkflowSetupModel setup = new WorkflowSetupModel();
      setup.getWorkflowMap().addWorkflowItem( "vc-1", "vi-1", "system.action.copy" );
      WorkflowSetupModel setupLoaded = new WorkflowSetupModel();
      setupLoaded.setXML( setup.toXML() );
      assertEquals( 1, setupLoaded.getWorkflowMap().getWorkflowItemIDs().size() );
      assertEquals( "vi-1", setupLoaded.getWorkflowMap().getWorkflowItemIDs().get( 0 ).getVIID() );

      // An XML sub-model changed in place is written back and rebuilt on load.
      SourceFolderModel folder = new SourceFolderModel();
      folder.getSchedule().setSafetyMargin( 4321L );
      SourceFolderModel folderLoaded = new SourceFolderModel();
      folderLoaded.setXML( folder.toXML() );
      assertEquals( 4321L, folderLoaded.getSchedule().getSafetyMargin() );
   }

   @Test
   void childNotificationsReachTheParent() throws Exception
   {
      ActionCopyModel child = new ActionCopyModel();
      // The parent is later given only the child's IDs, and the child is registered with the
      // shared util beforehand.
      NotificationData note = new NotificationData( "warning", "disk almost full" );
      child.notifications().add( note );
      mutil.addWComponent( child );
      ActionCopyModel parent = new ActionCopyModel();
      List<String> lstHeard = new ArrayList<String>();
      // The listener records each event as text, so the last assertion checks order and content
      // together: one add and then one remove, each carrying the single note.
      parent.addNotificationChangeListener( new NotificationChangeListener()
      {
         @Override
         public void notificationsAdded( List<? extends NotificationData> lst )
         {
            lstHeard.add( "added " + lst );
         }

         @Override
         public void notificationsRemoved( List<? extends NotificationData> lst )
         {
            lstHeard.add( "removed " + lst );
         }
      } );
      WorkflowComponentIDModel id = new WorkflowComponentIDModel( child.getVCID(), child.getVIID(), child.getClassID() );
      parent.addChildComponent( id );
      // Linking the child copies its notification into the parent's list, and unlinking takes it
      // out again.
      assertEquals( List.of( note ), parent.notifications() );
      parent.removeChildComponent( id );
      assertTrue( parent.notifications().isEmpty() );
      assertEquals( List.of( "added [" + note + "]", "removed [" + note + "]" ), lstHeard );
   }

   @Test
   void copyAndVersionKeepTheSettings() throws Exception
   {
      ActionRESTModel rest = new ActionRESTModel();
      rest.setName( "Notify" );
      rest.setURI( "http://127.0.0.1/hook" );
      rest.addToList( ActionRESTModel.P_HEADER_LIST, new RESTHeaderModel( "Accept", "*/*" ) );

      // createCopy keeps both UID and VIID, while createVersion keeps the VCID but gets a new
      // VIID; both must still carry every setting.
      ActionRESTModel copy = (ActionRESTModel) rest.createCopy();
      assertNotSame( rest, copy );
      assertEquals( rest.getUID(), copy.getUID() );
      assertEquals( rest.getVIID(), copy.getVIID() );
      IWComponentModel version = rest.createVersion();
      assertEquals( rest.getVCID(), version.getVCID() );
      assertNotEquals( rest.getVIID(), version.getVIID() );
      for ( ActionRESTModel mod : List.of( copy, (ActionRESTModel) version ) )
      {
         assertEquals( "Notify", mod.getName() );
         assertEquals( "http://127.0.0.1/hook", mod.getURI() );
         assertEquals( "Accept", mod.getHeaders().get( 0 ).getKey() );
         // The header objects differ from the original's, so the copy and the version each hold
         // their own sub-models, not shared references.
         assertNotSame( rest.getHeaders().get( 0 ), mod.getHeaders().get( 0 ) );
      }
   }

   @Test
   void legacyPropertiesAreMigratedOnLoad() throws Exception
   {
      // Builds an old-style document by hand: a propertyModel root naming the class, with flat
      // property elements keyed by legacy names.
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element elRoot = doc.createElement( "propertyModel" );
      elRoot.setAttribute( "class", ActionCLIModel.class.getName() );
      doc.appendChild( elRoot );
      // Each legacy key maps to a current getter: instanceName to getName, .command to getCommand,
      // and the comma-separated .parameters to the list [a, b].
      String[][] rgLegacy = { { "instanceName", "Old CLI" }, { ".command", "/usr/bin/true" }, { ".parameters", "a,b" } };
      for ( String[] rgProp : rgLegacy )
      {
         Element el = doc.createElement( "property" );
         el.setAttribute( "key", rgProp[0] );
         el.setTextContent( rgProp[1] );
         elRoot.appendChild( el );
      }
      ActionCLIModel cli = new ActionCLIModel();
      cli.setXML( elRoot );
      assertEquals( "Old CLI", cli.getName() );
      assertEquals( "/usr/bin/true", cli.getCommand() );
      List<String> lstParam = new ArrayList<String>();
      cli.getParameters().forEach( lstParam::add );
      assertEquals( List.of( "a", "b" ), lstParam );
      // After migration, none of the legacy keys may remain among the model properties.
      for ( String[] rgProp : rgLegacy )
      {
         assertFalse( cli.getModelProperties().containsKey( rgProp[0] ), rgProp[0] );
      }

      // Seconds stored under the old key become milliseconds under the new one.
      WorkflowSetupModel setup = new WorkflowSetupModel();
      // The legacy key is appended to a freshly written document, so it sits beside the current
      // properties; a stored 5 must read back as 5000.
      Element elSetup = setup.toXML();
      Element el = elSetup.getOwnerDocument().createElement( "property" );
      el.setAttribute( "key", "suspensionTimeout" );
      el.setTextContent( "5" );
      elSetup.appendChild( el );
      WorkflowSetupModel setupLoaded = new WorkflowSetupModel();
      setupLoaded.setXML( elSetup );
      assertEquals( 5000L, setupLoaded.getSuspensionTimeout() );

      // A source's legacy scan schedule becomes its schedule, with days and parts.
      SourceFolderModel folder = new SourceFolderModel();
      Element elFolder = folder.toXML();
      el = elFolder.getOwnerDocument().createElement( "property" );
      el.setAttribute( "key", "scanSchedule" );
      // The legacy schedule is XML stored as text inside the property. The assertion expects task
      // 3 to read as DAILY, startTime 07:30 as hour 7 and minute 30, day0 as the first selected
      // day, and the single schedulePartItem as one part.
      el.setTextContent( "<scanSchedule task=\"3\" interval=\"1\" startTime=\"07:30\" day0=\"true\"><schedulePartList>"
            + "<schedulePartItem><schedulePart task=\"0\" interval=\"0\"/></schedulePartItem></schedulePartList></scanSchedule>" );
      elFolder.appendChild( el );
      SourceFolderModel folderLoaded = new SourceFolderModel();
      folderLoaded.setXML( elFolder );
      ScheduleModel schedule = folderLoaded.getSchedule();
      assertEquals( List.of( ScheduleTask.DAILY, 1, 7, 30, true, 1 ), List.of( schedule.getScheduleTask(), schedule.getInterval(),
            schedule.getStartTimeHour(), schedule.getStartTimeMin(), schedule.getSelectedDays()[0], schedule.getScheduleParts().size() ) );
      // A lone legacy scan-at-activation flag is kept in the stored schedule.
      Element elEmail = new OwnComponentModelsTest.EmailSource().toXML();
      el = elEmail.getOwnerDocument().createElement( "property" );
      el.setAttribute( "key", ".scanAtActivation" );
      el.setTextContent( "true" );
      elEmail.appendChild( el );
      SourceEmailModel email = new OwnComponentModelsTest.EmailSource();
      email.setXML( elEmail );
      SourceEmailModel emailSaved = new OwnComponentModelsTest.EmailSource();
      emailSaved.setXML( email.toXML() );
      assertTrue( emailSaved.isScanAtActivation() );
   }

   /** A connection whose check records the thread that ran it. */
   public static class TestCargoServer extends CargoServerModel
   {
      private static final long serialVersionUID = 1L;
      /**
       * Synchronized because checkConnectionImpl runs on the check threads while the test reads
       * the list from its own thread.
       */
      final List<Thread> mlstChecked = Collections.synchronizedList( new ArrayList<Thread>() );

      @Override
      protected void checkConnectionImpl()
      {
         mlstChecked.add( Thread.currentThread() );
      }
   }

   @Test
   void supersededConnectionCheckEnds() throws Exception
   {
      // Changing the host after the first check starts leads to a second check thread; only that
      // second thread may reach checkConnectionImpl, and the last connection string must reflect
      // the new host.
      TestCargoServer server = new TestCargoServer();
      server.setName( "superseded-check" );
      server.setHost( "127.0.0.1" );
      Thread thFirst = checkThread( server, null );
      server.setHost( "localhost" );
      Thread thSecond = checkThread( server, thFirst );
      // Each join is bounded at 5 seconds, so a check that hangs makes the assertions fail instead
      // of blocking the suite.
      thFirst.join( 5000 );
      thSecond.join( 5000 );
      assertEquals( List.of( thSecond ), server.mlstChecked );
      assertEquals( "localhost-80---", server.getLastConnectionString() );
   }

   private static Thread checkThread( CargoServerModel server, Thread thOther )
   {
      // Finds a live check thread by its name, which is built from the model name and class name.
      // The thread already found is skipped, so the second call returns the new one, and finding
      // none fails the test.
      for ( Thread th : Thread.getAllStackTraces().keySet() )
      {
         if ( th.getName().equals( "Test connection superseded-check (" + TestCargoServer.class.getName() + ")" )
               && th != thOther && th.isAlive() )
         {
            return th;
         }
      }
      throw new AssertionError( "No connection check started" );
   }

   /** The smallest editable XML model. */
   public static class TestXMLModel extends AXMLModel implements IComparableSetupModel<AXMLModel>
   {
      private static final long serialVersionUID = 1L;

      /**
       * Comparison and edit tracking return fixed values; only the text property and the HTML
       * rendering matter to the test.
       */
      @Override
      public int compare( String strCompareID, IComparableSetupModel<?> mod )
      {
         return 0;
      }

      @Override
      public Map<String, Object> getEditedValues()
      {
         return null;
      }

      @Override
      public void resetEditedValues()
      {
      }

      @Override
      protected String createHTMLText()
      {
         // Wraps the text property in a paragraph, so toHTML shows which value the model currently
         // holds.
         return "<p>" + getProperty( "text" ) + "</p>";
      }

      void setText( String strText )
      {
         setProperty( "text", strText );
      }
   }

   @Test
   void xmlModelUidAndMerge()
   {
      TestXMLModel mod = new TestXMLModel();
      mod.setText( "original" );
      mod.setUID( "uid-1" );
      assertEquals( "uid-1", mod.getUID() );
      assertEquals( "<p>original</p>", mod.toHTML() );

      // The editable copy gets a new UID, but merging it back changes only the content: the text
      // becomes edited while the UID stays uid-1.
      TestXMLModel edit = (TestXMLModel) mod.createEditableCopy();
      assertNotEquals( mod.getUID(), edit.getUID() );
      edit.setText( "edited" );
      mod.mergeEdited( edit );
      assertEquals( "<p>edited</p>", mod.toHTML() );
      assertEquals( "uid-1", mod.getUID() );
   }
}
