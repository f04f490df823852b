/*
 * Covers the runtime side of workflow components: a live workflow's counters, running state,
 * per-component next-scan times and message data. It also covers notification objects, how parent
 * components mirror their children's notifications, and server models that check their connection
 * on a background thread. Components are registered through an ExampleComponentUtil installed once
 * before all tests, so parents can find children by VCID. NotifyingCopy raises and clears
 * notifications by changing its own list and then firing the matching event, which is what parents
 * follow. CheckedCargoServer records each check instead of connecting.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.example.ExampleComponentUtil;
import se.obmevo.corbit.common.notification.ErrorNotificationType;
import se.obmevo.corbit.common.notification.FTError;
import se.obmevo.corbit.common.notification.FTWarning;
import se.obmevo.corbit.common.notification.NotificationWhen;
import se.obmevo.corbit.common.notification.WarningNotificationType;
import se.obmevo.corbit.common.wcomponent.action.ActionCopyModel;
import se.obmevo.corbit.common.wcomponent.action.ActionForEachAssetModel;
import se.obmevo.corbit.common.wcomponent.action.ActionForEachModel;
import se.obmevo.core.NotificationData;

/**
 * The live state of a workflow, notifications and how a parent
 * component follows its children's, and connection checks of server models.
 */
public class OwnRuntimeStateTest
{
   /**
    * Shared by all tests, and registered components stay registered between tests, so each test
    * uses its own VCID.
    */
   private static ExampleComponentUtil mutil;

   /** A component that raises notifications of its own. */
   public static class NotifyingCopy extends ActionCopyModel
   {
      /**
       * The entry is added to the child's own list before the event fires, so a listener that
       * reads the child's list already sees it.
       */
      void raise( NotificationData data )
      {
         notifications().add( data );
         fireNotificationsAdded( List.of( data ) );
      }

      /**
       * Works like raise: the entry is removed first, and then the removal of that same object is
       * fired, so parents drop that entry.
       */
      void clear( NotificationData data )
      {
         notifications().remove( data );
         fireNotificationsRemoved( List.of( data ) );
      }
   }

   /** A caller's Cargo server whose check records the connection strings it was run for. */
   public static class CheckedCargoServer extends CargoServerModel
   {
      /**
       * Written from the check thread and read by the test thread, so both sides lock on the list
       * itself.
       */
      final List<String> mlstChecked = new ArrayList<>();

      @Override
      protected void checkConnectionImpl()
      {
         synchronized ( mlstChecked )
         {
            // Recording the connection string together with the thread name lets the test check
            // both what was checked and which thread ran the check.
            mlstChecked.add( getConnectionString() + " on " + Thread.currentThread().getName() );
         }
      }
   }

   @BeforeAll
   static void install() throws Exception
   {
      // Runs once for the whole class; the components it registers are kept in the static field
      // above.
      mutil = ExampleComponentUtil.install();
   }

   @Test
   void liveWorkflowKeepsCountersStateAndMessages() throws Exception
   {
      LiveWorkflowModel live = new HandlingTestHandler.Workflow();
      // Each setter returns the model, so the four counters can be set in one chain.
      live.setQueueCount( 4 ).setProcessingCount( 2 ).setHandledOkCount( 10 ).setHandledErrorCount( 1 );
      live.setRunningState( StationRunningState.RUNNING );
      assertTrue( live.isRunning() );
      // A null state is stored as STOPPED.
      live.setRunningState( null );
      assertEquals( StationRunningState.STOPPED, live.getRunningState() );

      live.setNextSourceScan( "vc1", 5000L );
      live.setNextSourceScan( "vc2", 7000L );
      // A second time for vc1 replaces the first instead of adding an entry, so vc1 reads 6000 and
      // vc2 keeps 7000.
      live.setNextSourceScan( "vc1", 6000L );
      assertEquals( 6000L, live.getNextSourceScan().getLong( "vc1" ) );
      assertEquals( 7000L, live.getNextSourceScan().getLong( "vc2" ) );

      // DOWNLOADS is an enum constant, so its argument list is shared across uses; clearing it
      // first keeps arguments from earlier runs out of the message.
      LiveWorkflowMessageType.DOWNLOADS.getArguments().clear();
      LiveWorkflowMessageType.DOWNLOADS.addArgument( "3" );
      live.setMessageData( LiveWorkflowMessageType.DOWNLOADS );
      // The message is stored as JSON with a lowercase type and an arguments array, and
      // getMessageData turns it back into the same constant with its arguments.
      JSONObject json = new JSONObject( live.getModelProperty( LiveWorkflowModel.P_MESSAGE_DATA, "" ) );
      assertEquals( "downloads", json.getString( "type" ) );
      assertEquals( "3", json.getJSONArray( "arguments" ).getString( 0 ) );
      assertEquals( LiveWorkflowMessageType.DOWNLOADS, live.getMessageData() );
      assertEquals( List.of( "3" ), live.getMessageData().getArguments() );

      // live workflows sort by their counters, higher first; running ranks above starting
      LiveWorkflowModel other = new HandlingTestHandler.Workflow();
      other.setQueueCount( 9 );
      // live has a queue of 4 and other has 9, so with higher counts first live sorts after other
      // and the result is positive.
      assertTrue( live.compare( LiveWorkflowModel.COMPARE_QUEUE, other ) > 0 );
      // A negative result means RUNNING sorts before STARTING.
      assertTrue( StationRunningState.RUNNING.compare( null, StationRunningState.STARTING ) < 0 );
   }

   @Test
   void notificationsAreKeptAndParentsFollowTheirChildren() throws Exception
   {
      Object file = new java.io.File( "/in/a.txt" );
      // A new warning starts with one occasion; addTime records another, and getLatestOccasion
      // returns the 5000 ms date that was added.
      FTWarning warning = new FTWarning( WarningNotificationType.FILE_NOT_FOUND, NotificationWhen.AT_RUNTIME, "gone", file );
      assertEquals( 1, warning.getOccasions().size() );
      warning.addTime( new Date( 5000L ) );
      assertEquals( new Date( 5000L ), warning.getLatestOccasion() );
      // isSame ignores the message text but not the NotificationWhen value: a different text still
      // matches, while AT_STARTUP against AT_RUNTIME does not.
      assertTrue( warning.isSame( new FTWarning( WarningNotificationType.FILE_NOT_FOUND, NotificationWhen.AT_RUNTIME,
            "other text", file ) ) );
      assertFalse( warning.isSame( new FTWarning( WarningNotificationType.FILE_NOT_FOUND, NotificationWhen.AT_STARTUP,
            "gone", file ) ) );
      FTError error = new FTError( ErrorNotificationType.APPLICATION_ERROR, NotificationWhen.AT_SETUP, "broken", null );
      error.setWorkflowVCID( "wf1" );
      // The workflow VCID set on one error makes it differ from an otherwise equal error that has
      // none.
      assertFalse( error.isSame( new FTError( ErrorNotificationType.APPLICATION_ERROR, NotificationWhen.AT_SETUP, "broken",
            null ) ) );

      // a parent takes over its child's notifications and follows their changes
      NotifyingCopy child = new NotifyingCopy();
      // The child is registered before the parent links it, so the parent can look it up by VCID
      // and take over the notification it already holds.
      child.setVCID( "vc-child" );
      mutil.addWComponent( child );
      NotificationData first = new NotificationData( "warning", "disk almost full" );
      child.raise( first );
      // The parent is a move action and the child a copy; the link is made only through the ID
      // model.
      AWComponentModel parent = mutil.createWComponent( "system.action.move" );
      WorkflowComponentIDModel id = new WorkflowComponentIDModel( "vc-child", "vi-child", "system.action.copy" );
      parent.addChildComponent( id );
      assertEquals( List.of( first ), parent.notifications() );
      NotificationData second = new NotificationData( "error", "no access" );
      child.raise( second );
      assertEquals( List.of( first, second ), parent.notifications() );
      child.clear( first );
      assertEquals( List.of( second ), parent.notifications() );
      // Once unlinked, the parent drops the child's entries and stops listening, so the later
      // raise does not reach it.
      parent.removeChildComponent( id );
      assertTrue( parent.notifications().isEmpty() );
      child.raise( first );
      assertTrue( parent.notifications().isEmpty() );
   }

   @Test
   void forEachActionFollowsEachChildOfItsMapOnce() throws Exception
   {
      NotifyingCopy child = new NotifyingCopy();
      child.setVCID( "vc-each" );
      mutil.addWComponent( child );
      NotificationData first = new NotificationData( "warning", "late" );
      child.raise( first );
      // The empty anonymous subclass gives an instance of the for-each model.
      ActionForEachModel forEach = new ActionForEachModel()
      {
      };
      // Adding an item to the model's own workflow map links the copy component as a child.
      forEach.getWorkflowMap().addWorkflowItem( "vc-each", "vi-1", "system.action.copy" );
      assertEquals( 1, forEach.childComponents().size() );
      assertEquals( List.of( first ), forEach.notifications() );
      // Removing the item by its VIID unlinks the child, and the raise that follows shows the
      // parent no longer listens.
      forEach.getWorkflowMap().removeWorkflowItemWithVIID( "vi-1" );
      child.raise( new NotificationData( "error", "no access" ) );
      assertTrue( forEach.notifications().isEmpty() );

      // a child the caller deletes takes its notifications from the parent
      forEach.getWorkflowMap().addWorkflowItem( "vc-each", "vi-2", "system.action.copy" );
      // By now the child holds both "late" and "no access", and linking it again copies both.
      assertEquals( 2, forEach.notifications().size() );
      // Removing the component from the registry also clears its notifications from the parent.
      mutil.removeWComponent( "vc-each" );
      assertTrue( forEach.notifications().isEmpty() );

      // a map handed in through setWorkflowMap gives one child per item, in both models
      WorkflowMapModel map = new WorkflowMapModel();
      WorkflowMapModel mapAsset = new WorkflowMapModel();
      map.addWorkflowItem( "vc-copy", "vi-1", "system.action.copy" );
      mapAsset.addWorkflowItem( "vc-copy", "vi-1", "system.action.copy" );
      ActionForEachModel each = new ActionForEachModel()
      {
      };
      ActionForEachAssetModel eachAsset = new ActionForEachAssetModel()
      {
      };
      // Maps handed in after construction are followed too: adding vi-2 later gives a second
      // child, one per item, even though both items share vc-copy.
      each.setWorkflowMap( map );
      eachAsset.setWorkflowMap( mapAsset );
      assertEquals( 1, each.childComponents().size() );
      assertEquals( 1, eachAsset.childComponents().size() );
      map.addWorkflowItem( "vc-copy", "vi-2", "system.action.copy" );
      mapAsset.addWorkflowItem( "vc-copy", "vi-2", "system.action.copy" );
      assertEquals( 2, each.childComponents().size() );
      assertEquals( 2, eachAsset.childComponents().size() );
   }

   @Test
   void connectionIsCheckedOncePerNewConnectionStringByTheNewestCheck() throws Exception
   {
      // Each connection setting starts a background check; the waits below give the checks time to
      // finish.
      CheckedCargoServer server = new CheckedCargoServer();
      server.setName( "Cargo" );
      server.setHost( "https://cargo.local" );
      server.setCargoUser( "u" );
      server.setCargoPassword( "p" );
      // Several properties change in a row, yet the test expects only one recorded check, carrying
      // the final connection string.
      Thread.sleep( 2500 );
      synchronized ( server.mlstChecked )
      {
         assertEquals( 1, server.mlstChecked.size(), server.mlstChecked.toString() );
         // The expected string joins host, port 80, an empty field, user and password with
         // hyphens, and the thread name is "Test connection " followed by the server name.
         assertTrue( server.mlstChecked.get( 0 ).startsWith( "https://cargo.local-80--u-p on Test connection Cargo" ) );
      }
      assertEquals( "https://cargo.local-80--u-p", server.getLastConnectionString() );

      // the same settings again are not checked again, a change is; a model that is not
      // Connectable is never checked
      List<String> lstPlain = new ArrayList<>();
      // In this plain transfer model every property counts as connection-related, and its check
      // would record the model's name.
      AGeneralTransferModel plain = new AGeneralTransferModel()
      {
            @Override
         protected boolean isConnectionPropertyKey( String strKey )
         {
            return true;
         }

         @Override
         protected String getConnectionString()
         {
            return getName();
         }

         @Override
         protected void checkConnectionImpl()
         {
            lstPlain.add( getName() );
         }
      };
      plain.setName( "plain" );
      // Setting the user to its current value gives no new string; changing the port does, so
      // exactly one more check is recorded.
      server.setCargoUser( "u" );
      server.setCargoServerPort( 8080 );
      Thread.sleep( 2500 );
      synchronized ( server.mlstChecked )
      {
         assertEquals( 2, server.mlstChecked.size(), server.mlstChecked.toString() );
         assertTrue( server.mlstChecked.get( 1 ).startsWith( "https://cargo.local-8080--u-p" ) );
      }
      // An empty list after the wait shows that setName on the plain model started no check.
      assertTrue( lstPlain.isEmpty() );
   }
}
