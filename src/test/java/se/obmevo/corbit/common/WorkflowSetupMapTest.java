/*
 * Exercises workflow setups and their maps against a component registry that is installed once for
 * the class and shared by all tests. Components go into the registry under a VCID. Map items refer
 * to those components by VCID, carry their own VIID and are joined by links between VIIDs. Setups
 * are written with toXML and read back into fresh models to check that values, buckets, items,
 * links and layout survive the round trip. A third test feeds in properties under old names and
 * expects them converted on load.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.example.ExampleComponentUtil;
import se.obmevo.corbit.common.util.CorbitWorkflowMapUtil;

/**
 * A workflow setup with its map of components and links, buckets and suspension
 * settings, saved and loaded, and the components of a map resolved through the caller's registry.
 */
public class WorkflowSetupMapTest
{
   private static ExampleComponentUtil mutil;

   @BeforeAll
   static void install() throws Exception
   {
      mutil = ExampleComponentUtil.install();
   }

   /** A component the caller keeps under its VCID. */
   private static AWComponentModel component( String strClassID, String strVCID, String strName ) throws Exception
   {
      AWComponentModel mod = mutil.createWComponent( strClassID );
      mod.setVCID( strVCID );
      mod.setName( strName );
      mutil.addWComponent( mod );
      return mod;
   }

   @Test
   void setupWithMapBucketsAndSuspensionIsSavedAndLoaded() throws Exception
   {
      // These three VCIDs are the first arguments to addWorkflowItem below, so
      // hasComponentWithVCID can find them through the map.
      component( "system.source.folder", "vc-in", "In" );
      component( "system.filter.file", "vc-pdf", "PDF only" );
      component( "system.action.copy", "vc-copy", "Copy" );

      WorkflowSetupModel setup = new WorkflowSetupModel();
      WorkflowMapModel map = setup.getWorkflowMap();
      // Each item names a registered VCID, a VIID unique within this map and the component class;
      // the links below refer to items only by VIID.
      map.addWorkflowItem( "vc-in", "vi-1", "system.source.folder" );
      map.addWorkflowItem( "vc-pdf", "vi-2", "system.filter.file" );
      map.addWorkflowItem( "vc-copy", "vi-3", "system.action.copy" );
      // Links run from a source item's connector to a target item's connector, giving the chain
      // vi-1 output -> vi-2 input, then vi-2 pass -> vi-3 input.
      map.addToList( WorkflowMapModel.P_WCMP_LINK_LIST, new WorkflowMapLinkModel( "vi-1", "output", "vi-2", "input" ) );
      map.addToList( WorkflowMapModel.P_WCMP_LINK_LIST, new WorkflowMapLinkModel( "vi-2", "pass", "vi-3", "input" ) );
      map.setWorkflowLayoutXML( "<layout><node viid=\"vi-1\" x=\"10\"/></layout>" );
      assertTrue( setup.hasComponentWithVCID( "vc-pdf" ) );
      assertFalse( setup.hasComponentWithVCID( "vc-other" ) );

      setup.setName( "Print" );
      setup.setMaxConcurrentHandling( 3 );
      setup.setSuspensionCountBeforeFailure( 2 );
      setup.setSuspensionTimeout( 45_000L );
      setup.setUsingCache( true );
      setup.setWorkflowBucket( "customer", new BucketString( "ACME" ) );
      setup.setWorkflowBucket( "tmp", new BucketString( "x" ) );
      // Setting a bucket to null removes its key, so after loading "tmp" reads null and only
      // "customer" remains, a count of one.
      setup.setWorkflowBucket( "tmp", null );

      WorkflowSetupModel loaded = new WorkflowSetupModel();
      // Save and load are toXML followed by setXML on a new model; every value checked below comes
      // from the loaded copy.
      loaded.setXML( setup.toXML() );
      assertEquals( "Print", loaded.getName() );
      assertEquals( 3, loaded.getMaxConcurrentHandling() );
      assertEquals( 2, loaded.getSuspensionCountBeforeFailure() );
      assertEquals( 45_000L, loaded.getSuspensionTimeout() );
      // A cleared timeout is the default of 30 seconds
      loaded.setSuspensionTimeout( -1 );
      assertEquals( 30_000L, loaded.getSuspensionTimeout() );
      assertTrue( loaded.isUsingCache() );
      assertEquals( "ACME", loaded.getWorkflowBucket( "customer" ).toString() );
      assertNull( loaded.getWorkflowBucket( "tmp" ) );
      assertEquals( 1, loaded.getWorkflowBuckets().size() );
      WorkflowMapModel mapLoaded = loaded.getWorkflowMap();
      assertEquals( 3, mapLoaded.getWorkflowItemIDs().size() );
      // Item order is kept through the round trip, so index 1 is the second item added, the PDF
      // filter.
      assertEquals( "system.filter.file", mapLoaded.getWorkflowItemIDs().get( 1 ).getClassID() );
      assertEquals( 2, mapLoaded.getWorkflowLinks().size() );
      // Index 1 is the second link added, the one leaving vi-2 through its "pass" connector.
      assertEquals( "pass", mapLoaded.getWorkflowLinks().get( 1 ).getSourceConnectorUID() );
      assertTrue( mapLoaded.getWorkflowMapLayoutXML().contains( "vi-1" ) );

      // removing an item removes its links; the setup follows its map
      mapLoaded.removeWorkflowItemWithVIID( "vi-2" );
      assertEquals( 2, mapLoaded.getWorkflowItemIDs().size() );
      // Both links touched vi-2, one ending there and one starting there, so removing it leaves no
      // links.
      assertTrue( mapLoaded.getWorkflowLinks().isEmpty() );
      WorkflowSetupModel reloaded = new WorkflowSetupModel();
      reloaded.setXML( loaded.toXML() );
      assertEquals( 2, reloaded.getWorkflowMap().getWorkflowItemIDs().size() );
      assertFalse( reloaded.hasComponentWithVCID( "vc-pdf" ) );

      // a component the caller removes leaves the maps that hold it
      assertTrue( reloaded.hasComponentWithVCID( "vc-copy" ) );
      mutil.removeWComponent( "vc-copy" );
      assertFalse( reloaded.hasComponentWithVCID( "vc-copy" ) );
   }

   @Test
   void mapComponentsAreResolvedAsCopiesPreferringTheGivenModels() throws Exception
   {
      // The registered instance is kept so the test can check that the resolved list holds a copy
      // of it and not the instance itself.
      AWComponentModel folder = component( "system.source.folder", "vc-a", "Registered" );
      component( "system.action.delete", "vc-b", "Delete" );
      WorkflowMapModel map = new WorkflowMapModel();
      map.addWorkflowItem( "vc-a", "vi-a", "system.source.folder" );
      map.addWorkflowItem( "vc-b", "vi-b", "system.action.delete" );
      // vc-unknown was never registered, so this item is dropped and only two components come back
      // below.
      map.addWorkflowItem( "vc-unknown", "vi-c", "system.action.copy" );

      // With no preferred models, each item is resolved from the registry, and each copy carries
      // that item's VIID.
      List<AWComponentModel> lst = CorbitWorkflowMapUtil.getMapComponents( map, null );
      assertEquals( 2, lst.size() );
      assertEquals( "Registered", lst.get( 0 ).getName() );
      assertEquals( "vi-a", lst.get( 0 ).getVIID() );
      assertNotSame( folder, lst.get( 0 ) );
      assertEquals( "vi-b", lst.get( 1 ).getVIID() );

      // Same VCID as the registered model but another name; passing it makes the resolver use it
      // for vi-a while still setting the item's VIID.
      AWComponentModel preferred = folder.createCopy();
      preferred.setName( "Edited" );
      lst = CorbitWorkflowMapUtil.getMapComponents( map, List.of( preferred ) );
      assertEquals( "Edited", lst.get( 0 ).getName() );
      assertEquals( "vc-a", lst.get( 0 ).getVCID() );
      assertEquals( "vi-a", lst.get( 0 ).getVIID() );
   }

   @Test
   void legacySetupPropertiesAreConverted() throws Exception
   {
      WorkflowSetupModel legacy = new WorkflowSetupModel();
      // Properties are set directly under their old names, the way older saved setups held them.
      legacy.setModelProperty( "suspensionTimeout", "45", false );
      legacy.setModelProperty( "workflowBucketList",
            "<workflowBucketList><workflowBucket><key>a</key><value>1</value></workflowBucket>"
                  + "<workflowBucket><key>b</key><value>2</value></workflowBucket></workflowBucketList>", false );
      legacy.setModelProperty( "workflowLayoutXML", "<layout id=\"old\"/>", false );
      WorkflowSetupModel loaded = new WorkflowSetupModel();
      loaded.setXML( legacy.toXML() );
      // The old timeout is read as seconds, so 45 becomes 45 × 1000 = 45 000 ms.
      assertEquals( 45_000L, loaded.getSuspensionTimeout() );
      assertEquals( "2", loaded.getWorkflowBucket( "b" ).toString() );
      assertTrue( loaded.getWorkflowMap().getWorkflowMapLayoutXML().contains( "old" ) );
      // Once its entries have become buckets, the old list property reads empty.
      assertEquals( "", loaded.getModelProperty( "workflowBucketList", "" ) );
   }
}
