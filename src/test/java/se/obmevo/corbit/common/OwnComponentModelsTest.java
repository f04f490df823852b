/*
 * Runs every registered workflow component model through a full cycle. Each one is created by
 * class ID from the ExampleComponentUtil registry, filled with settings by reflection, written to
 * XML, loaded into a fresh instance and compared, then checked for errors, HTML, configuration and
 * category. Components that need a server or an item check have minimal concrete subclasses here,
 * registered once in install so the registry can build them like the built-in ones. Other tests
 * apply layout inputs through applyTransferChange and check that legacy property keys are moved
 * when a model is loaded.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.example.ExampleComponentUtil;
import se.obmevo.corbit.common.example.ExampleSourceUtil;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.common.wcomponent.action.ActionCargoModel;
import se.obmevo.corbit.common.wcomponent.action.ActionForEachAssetModel;
import se.obmevo.corbit.common.wcomponent.action.ActionForEachModel;
import se.obmevo.corbit.common.wcomponent.action.ActionGAMModel;
import se.obmevo.corbit.common.wcomponent.action.ActionPDFMergeModel;
import se.obmevo.corbit.common.wcomponent.action.ActionPortfolioModel;
import se.obmevo.corbit.common.wcomponent.source.SourceEmailModel;
import se.obmevo.corbit.common.wcomponent.source.SourceFTPModel;
import se.obmevo.corbit.common.wcomponent.source.SourceFolderModel;
import se.obmevo.corbit.common.wcomponent.source.SourcePortfolioCatalogModel;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.LayoutTextAreaModel;
import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.core.layout.LayoutToggleSwitchModel;

/**
 * Every component model of wcomponent/source, filter and action, created by class
 * ID through the caller's registry, set, saved and loaded, checked and shown; layout edits.
 */
public class OwnComponentModelsTest
{
   /**
    * Set once in install before any test runs; every test that creates components by class ID goes
    * through it, so it must already hold the subclasses registered there.
    */
   private static ExampleComponentUtil mutil;

   /** The components a caller must subclass, as a caller does. */
   public static class CargoAction extends ActionCargoModel
   {
      /**
       * Returns no server; the class only has to be concrete so the registry can instantiate it.
       */
      @Override
      public CargoServerModel cargoServerProperty()
      {
         return null;
      }
   }

   /**
    * The GAM counterpart of CargoAction, also returning no server.
    */
   public static class GAMAction extends ActionGAMModel
   {
      @Override
      public GAMServerModel GAMServerProperty()
      {
         return null;
      }
   }

   public static class PortfolioAction extends ActionPortfolioModel
   {
      /**
       * Kept only so the server setter and getter form a working pair.
       */
      private PortfolioServerModel mserver;

      @Override
      public PortfolioServerModel getPortfolioServer()
      {
         return mserver;
      }

      @Override
      public void setPortfolioServer( PortfolioServerModel server )
      {
         mserver = server;
      }
   }

   /**
    * The portfolio catalogue source stores its server in a field and reports every item as absent.
    */
   public static class PortfolioSource extends SourcePortfolioCatalogModel
   {
      private PortfolioServerModel mserver;

      @Override
      public PortfolioServerModel getPortfolioServer()
      {
         return mserver;
      }

      @Override
      public void setPortfolioServer( PortfolioServerModel server )
      {
         mserver = server;
      }

      @Override
      public boolean sourceItemExists( IItemWrapper item )
      {
         return false;
      }
   }

   /**
    * Reports every item as absent, which is all the abstract source needs to become instantiable.
    */
   public static class EmailSource extends SourceEmailModel
   {
      @Override
      public boolean sourceItemExists( IItemWrapper item )
      {
         return false;
      }
   }

   public static class FTPSource extends SourceFTPModel
   {
      @Override
      public boolean sourceItemExists( IItemWrapper item )
      {
         return false;
      }
   }

   /**
    * Empty subclasses: these actions and server models need only a concrete type and inherit every
    * method.
    */
   public static class ForEach extends ActionForEachModel
   {
   }

   public static class ForEachAsset extends ActionForEachAssetModel
   {
   }

   public static class CargoServer extends CargoServerModel
   {
   }

   public static class PortfolioServer extends PortfolioServerModel
   {
   }

   public static class GAMServer extends GAMServerModel
   {
   }

   /**
    * Installs the example component and source registries, then registers the eight subclasses so
    * createWComponent can build them by class ID in every test.
    */
   @BeforeAll
   static void install() throws Exception
   {
      mutil = ExampleComponentUtil.install();
      ExampleSourceUtil.install();
      for ( Class<? extends AWComponentModel> cls : List.of( CargoAction.class, GAMAction.class, PortfolioAction.class,
            PortfolioSource.class, EmailSource.class, FTPSource.class, ForEach.class, ForEachAsset.class ) )
      {
         mutil.registerComponentClass( cls );
      }
   }

   @Test
   void everyComponentIsCreatedByClassIDSetAndRoundTripsThroughXML() throws Exception
   {
      // Only these two class IDs are expected to report no possible errors after loading; every
      // other component must report at least one.
      Set<String> setNoErrors = Set.of( "system.action.stopStation", "system.source.timer" );
      List<String> lstClassID = mutil.getClassIDs();
      // Requiring at least 50 IDs catches a registry that has lost components; the list is printed
      // on failure.
      assertTrue( lstClassID.size() >= 50, lstClassID.toString() );
      // Failures are collected instead of thrown, so one run reports every broken class ID and not
      // only the first.
      List<String> lstFailed = new ArrayList<>();
      for ( String strClassID : lstClassID )
      {
         try
         {
            AWComponentModel mod = mutil.createWComponent( strClassID );
            assertEquals( strClassID, mod.getClassID() );
            assertTrue( mod.canCreateFromClassID( strClassID ) );
            mod.setName( "name of " + strClassID );
            mod.setDescription( "described" );
            mod.setDatabaseID( 7 );
            // Returns only the setters that accepted a value; their getters are compared after
            // loading.
            List<Method> lstSetter = setSettings( mod );

            Element el = mod.toXML();
            // The loaded copy starts as a fresh component of the same class ID, so any setting it
            // shows must have come through the XML.
            AWComponentModel modLoaded = mutil.createWComponent( strClassID );
            modLoaded.setXML( el );
            assertEquals( "name of " + strClassID, modLoaded.getName() );
            assertEquals( "described", modLoaded.getDescription() );
            assertEquals( 7, modLoaded.getDatabaseID() );
            // every setting comes back; loading adds only the blank connection state
            Set<Map.Entry<String, String>> setLost = new HashSet<>( mod.getModelProperties().entrySet() );
            setLost.removeAll( modLoaded.getModelProperties().entrySet() );
            assertEquals( Set.of(), setLost, strClassID );
            for ( Method setter : lstSetter )
            {
               // For example, "setFolder" gives "Folder", which is looked up as getFolder and then
               // isFolder; a setter with neither getter is checked only through the property map.
               Method getter = getter( mod.getClass(), setter.getName().substring( 3 ) );
               if ( getter != null )
               {
                  assertEquals( getter.invoke( mod ), getter.invoke( modLoaded ), setter.getName() );
               }
            }

            // True for the two IDs in setNoErrors and false for all others, so both directions are
            // checked.
            assertEquals( setNoErrors.contains( strClassID ), modLoaded.getPossibleErrors().isEmpty() );
            assertTrue( modLoaded.toHTMLString().contains( "name of " + strClassID ), strClassID );
            modLoaded.checkConfiguration( Map.of() );
            assertNotNull( modLoaded.getCategory() );
            // The category is the second dot-separated part of the class ID; for example,
            // "system.source.timer" gives "source".
            assertEquals( strClassID.split( "\\." )[1], modLoaded.getCategory().getCategory() );
         }
         catch ( Throwable e )
         {
            // Throwable is caught so that assertion errors and reflection failures are both
            // recorded with their class ID.
            lstFailed.add( strClassID + ": " + e );
         }
      }
      assertEquals( List.of(), lstFailed );
   }

   /**
    * Calls each public setter of the component's own classes that takes one String (given a value
    * of its own) or one enum (given its last constant), leaving out those that reject the value.
    */
   private static List<Method> setSettings( AWComponentModel mod )
   {
      List<Method> lstSet = new ArrayList<>();
      for ( Method m : mod.getClass().getMethods() )
      {
         // Null for any method that does not take exactly one parameter, so the clsParam != null
         // test below excludes those too.
         Class<?> clsParam = m.getParameterCount() == 1 ? m.getParameterTypes()[0] : null;
         // Only setters declared in AWComponentModel or its subclasses are used; setClassID is
         // skipped because the ID has to stay equal to the one the component was created with.
         if ( m.getName().startsWith( "set" ) && ( clsParam == String.class || ( clsParam != null && clsParam.isEnum() ) )
               && AWComponentModel.class.isAssignableFrom( m.getDeclaringClass() ) && !m.getName().equals( "setClassID" ) )
         {
            try
            {
               // This is null for a String parameter, which then gets "v-" plus the setter name,
               // for example "v-setFolder", so each setter gets a distinct value.
               Object[] rgConst = clsParam.getEnumConstants();
               m.invoke( mod, rgConst == null ? "v-" + m.getName() : rgConst[rgConst.length - 1] );
               // Added only after invoke returns, so a setter that threw is never compared later.
               lstSet.add( m );
            }
            catch ( ReflectiveOperationException | RuntimeException e )
            {
               // a setter that needs another form of value is left out
            }
         }
      }
      return lstSet;
   }

   /**
    * Tries getX, then isX; getMethod finds only public methods, and null is returned when neither
    * exists.
    */
   private static Method getter( Class<?> cls, String strProperty )
   {
      for ( String strPrefix : new String[] { "get", "is" } )
      {
         try
         {
            return cls.getMethod( strPrefix + strProperty );
         }
         catch ( NoSuchMethodException e )
         {
            // try the next form
         }
      }
      return null;
   }

   /**
    * Each of these helpers wraps a layout model in an ILayoutComponent lambda, the form
    * applyTransferChange takes; the key selects the setting, and the text or flag is its new
    * value.
    */
   private static ILayoutComponent<ILayoutComponentModel> text( String strKey, String strText )
   {
      return () -> new LayoutTextFieldModel( strKey, strText );
   }

   private static ILayoutComponent<ILayoutComponentModel> area( String strKey, String strText )
   {
      return () -> new LayoutTextAreaModel( strKey, strText );
   }

   private static ILayoutComponent<ILayoutComponentModel> toggle( String strKey, boolean fSelected )
   {
      return () -> new LayoutToggleSwitchModel( strKey, fSelected );
   }

   @Test
   void folderSourceIsCheckedAndEditedFromTheLayout() throws Exception
   {
      SourceFolderModel mod = (SourceFolderModel) mutil.createWComponent( "system.source.folder" );
      // A new folder source is expected to give exactly one note, a warning, while no folder is
      // set.
      List<IStationComponentConfigurationNote> lst = mod.checkConfiguration( Map.of() );
      assertEquals( 1, lst.size() );
      assertTrue( lst.get( 0 ) instanceof StationComponentConfigurationWarning );

      mod.applyTransferChange( text( AGeneralTransferModel.INPUT_KEY_NAME, "Hot" ) );
      mod.applyTransferChange( area( AGeneralTransferModel.INPUT_KEY_DESCRIPTION, "Incoming files" ) );
      mod.applyTransferChange( text( SourceFolderModel.INPUT_KEY_FOLDER, "/tmp/in" ) );
      // This toggle works inversely: switching it on makes isIgnoringInvisible false, as asserted
      // below.
      mod.applyTransferChange( toggle( SourceFolderModel.INPUT_KEY_HANDLE_INVISIBLE, true ) );
      mod.applyTransferChange( toggle( SourceFolderModel.INPUT_KEY_SCAN_SUBFOLDERS, true ) );
      // An unknown key must be ignored without throwing and without changing any other setting.
      mod.applyTransferChange( toggle( "an.unknown.input", true ) );
      assertEquals( "Hot", mod.getName() );
      assertEquals( "Incoming files", mod.getDescription() );
      assertEquals( "/tmp/in", mod.getHotfolder() );
      assertFalse( mod.isIgnoringInvisible() );
      assertTrue( mod.isScanSubfolders() );
      // Once a folder is set, the earlier warning is gone.
      assertTrue( mod.checkConfiguration( Map.of() ).isEmpty() );

      // a legacy hot folder key moves to the current one when loaded
      SourceFolderModel modOld = new SourceFolderModel();
      // Written directly under the legacy key ".hotFolder", bypassing the setter, so the model is
      // in the old form.
      modOld.setModelProperty( ".hotFolder", "/old/in", false );
      SourceFolderModel modLoaded = new SourceFolderModel();
      modLoaded.setXML( modOld.toXML() );
      assertEquals( "/old/in", modLoaded.getHotfolder() );
      // After the value has moved, the legacy key should be removed, so it reads back as the
      // supplied default "".
      assertEquals( "", modLoaded.getModelProperty( ".hotFolder", "" ) );
   }

   @Test
   void workflowSetupAndServerModelsAreEditedFromTheLayout()
   {
      WorkflowSetupModel setup = new WorkflowSetupModel();
      // Two buckets, "a" then "b"; the layout key "bucket.1" changes "b" and leaves "a" as "1", so
      // the index counts from zero.
      setup.setWorkflowBucket( "a", new BucketString( "1" ) );
      setup.setWorkflowBucket( "b", new BucketString( "2" ) );
      setup.applyTransferChange( toggle( WorkflowSetupModel.INPUT_KEY_USE_CACHE, true ) );
      setup.applyTransferChange( toggle( WorkflowSetupModel.INPUT_KEY_ACTIVATE_ON_START, true ) );
      setup.applyTransferChange( text( "bucket.1", "two" ) );
      assertTrue( setup.isUsingCache() );
      assertTrue( setup.isAutoActivate() );
      assertEquals( "1", setup.getWorkflowBucket( "a" ).toString() );
      assertEquals( "two", setup.getWorkflowBucket( "b" ).toString() );

      CargoServerModel cargo = new CargoServer();
      // The host input includes a scheme, which the model splits into scheme "https" and address
      // "cargo.local".
      cargo.applyTransferChange( text( CargoServerModel.INPUT_KEY_HOST, "https://cargo.local" ) );
      // The port arrives as text from a text area and is read back as the int 8443.
      cargo.applyTransferChange( area( CargoServerModel.INPUT_KEY_PORT, "8443" ) );
      cargo.applyTransferChange( text( CargoServerModel.INPUT_KEY_PATH, "/api" ) );
      cargo.applyTransferChange( text( CargoServerModel.INPUT_KEY_USER, "u" ) );
      cargo.applyTransferChange( text( CargoServerModel.INPUT_KEY_PASSWORD, "p" ) );
      assertEquals( "https", cargo.getCargoScheme() );
      assertEquals( "cargo.local", cargo.getCargoServerAddress() );
      assertEquals( 8443, cargo.getCargoServerPort() );
      assertEquals( "/api", cargo.getCargoPath() );
      assertEquals( "u", cargo.getCargoUser() );
      assertEquals( "p", cargo.getCargoPassword() );

      PortfolioServerModel portfolio = new PortfolioServer();
      portfolio.applyTransferChange( text( PortfolioServerModel.INPUT_KEY_HOST, "https://srv" ) );
      portfolio.applyTransferChange( area( PortfolioServerModel.INPUT_KEY_PORT, "8090" ) );
      portfolio.applyTransferChange( text( PortfolioServerModel.INPUT_KEY_USER, "u" ) );
      portfolio.applyTransferChange( text( PortfolioServerModel.INPUT_KEY_PASSWORD, "p" ) );
      // An empty token is applied as well; afterwards only the port, user and password are
      // checked.
      portfolio.applyTransferChange( text( PortfolioServerModel.INPUT_KEY_TOKEN, "" ) );
      assertEquals( 8090, portfolio.getPortfolioServerPort() );
      assertEquals( "u", portfolio.getPortfolioUser() );
      assertEquals( "p", portfolio.getPortfolioPassword() );

      GAMServerModel gam = new GAMServer();
      gam.applyTransferChange( area( GAMServerModel.INPUT_KEY_CONFIG, "{\"k\":1}" ) );
      gam.applyTransferChange( text( GAMServerModel.INPUT_KEY_NETWORK_CODE, "123" ) );
      assertEquals( "{\"k\":1}", gam.getGAMConfig() );
      assertEquals( "123", gam.getGAMNetworkCode() );
   }

   @Test
   void legacySourcesOfAPDFMergeAreMovedToItsSourceList() throws Exception
   {
      ActionPDFMergeModel legacy = new ActionPDFMergeModel();
      // The three old keys are written directly, in the form an older saved model holds them.
      legacy.setModelProperty( "sourceType", WorkflowActionSourceType.EXTERNAL_FILE.getValue(), false );
      legacy.setModelProperty( "sourceExternalPath", "/in/cover.pdf", false );
      legacy.setModelProperty( "sourceXMLList", "<sourceList><sourceItem><![CDATA[/a.pdf]]></sourceItem>"
            + "<sourceItem><![CDATA[%BUCKET[b]%.pdf]]></sourceItem></sourceList>", false );
      ActionPDFMergeModel loaded = new ActionPDFMergeModel();
      loaded.setXML( legacy.toXML() );
      assertEquals( WorkflowActionSourceType.EXTERNAL_FILE, loaded.getActionSource().getSourceType() );
      assertEquals( "/in/cover.pdf", loaded.getActionSource().getExternalFilePath() );
      List<Object> lstSource = new ArrayList<>();
      loaded.getList( ActionPDFMergeModel.P_SOURCE_LIST ).forEach( lstSource::add );
      // The external file comes first, then the list items in their order; the CDATA contents,
      // including the bucket placeholder, are kept unchanged.
      assertEquals( List.of( "/in/cover.pdf", "/a.pdf", "%BUCKET[b]%.pdf" ), lstSource );
   }
}
