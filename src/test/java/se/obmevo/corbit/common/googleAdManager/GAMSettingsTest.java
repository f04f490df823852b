/*
 * Checks that Ad Manager settings survive an XML round trip and still drive real calls against a
 * GAMStandInServer. Before each test, GAMUtilTest.startNetwork builds network 1234 and sets the
 * gam.endpoint system property, and GAMUtilTest.createKeys makes the shared key pair. The first
 * test feeds layout inputs into TestGAMServerModel, waits for its connection check to report, then
 * reloads the model from XML. The second test builds a creative-to-line-item task, reloads it, and
 * passes the reloaded values into GAMUtil.doAddImageToLineItem.
 */
package se.obmevo.corbit.common.googleAdManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.api.ads.admanager.axis.v202111.DestinationUrlType;
import com.google.api.ads.admanager.axis.v202111.ImageDensity;

import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.LayoutTextAreaModel;
import se.obmevo.core.layout.LayoutTextFieldModel;

/**
 * GAMServerModel and GAMTaskAddCreativeToLineItem settings, saved and loaded back, and used as a
 * caller uses them.
 */
public class GAMSettingsTest
{
   /**
    * Created fresh before each test; stop() shuts it down so no server outlives its test.
    */
   private GAMStandInServer mserver;
   @TempDir
   Path mpathDir;

   /**
    * An Ad Manager server resource as a caller writes one: its connection check counts the orders.
    */
   public static class TestGAMServerModel extends GAMServerModel
   {
      private static final long serialVersionUID = 1L;
      /**
       * The overrides below only store and return this field.
       */
      private long mlModificationTime;

      @Override
      protected void checkConnectionImpl()
      {
         // A new GAMUtil is built from the model's current key and network code on every check, so
         // the latest inputs are the ones used.
         GAMUtil util = new GAMUtil();
         util.setData( getGAMConfig(), getGAMNetworkCode() );
         try
         {
            // For network 1234 the text is "3 orders". Any exception becomes status "error" with
            // the exception text, so a failed check never escapes this method.
            setConnectionStatus( "open", util.doGetOrderCount() + " orders", "" );
         }
         catch ( Exception e )
         {
            setConnectionStatus( "error", e.toString(), "" );
         }
      }

      @Override
      public long getModificationTime()
      {
         return mlModificationTime;
      }

      @Override
      public void setModificationTime( long lTime )
      {
         mlModificationTime = lTime;
      }
   }

   @BeforeEach
   void start() throws Exception
   {
      mserver = GAMUtilTest.startNetwork();
      // This class does not run GAMUtilTest's @BeforeAll, so it calls createKeys itself. After the
      // first call, createKeys returns at once because mkeys is already set.
      GAMUtilTest.createKeys();
   }

   @AfterEach
   void stop()
   {
      mserver.stop();
      // startNetwork set this property to the server's endpoint. Clearing it keeps the stopped
      // server's address out of later tests.
      System.clearProperty( "gam.endpoint" );
   }

   private static <M extends ILayoutComponentModel> ILayoutComponent<M> input( M model )
   {
      // The lambda works because ILayoutComponent has one abstract method, which hands back the
      // wrapped model.
      return () -> model;
   }

   @Test
   void serverSettingsFromLayoutInputsCheckedSavedAndLoaded() throws Exception
   {
      String strKey = mserver.createJSONKey( GAMUtilTest.ACCOUNT, GAMUtilTest.mkeys );
      TestGAMServerModel mod = new TestGAMServerModel();
      // Name, key and network code arrive one input at a time, each through applyTransferChange.
      mod.applyTransferChange( input( new LayoutTextFieldModel( GAMServerModel.INPUT_KEY_NAME, "Ad server" ) ) );
      mod.applyTransferChange( input( new LayoutTextAreaModel( GAMServerModel.INPUT_KEY_CONFIG, strKey ) ) );
      mod.applyTransferChange( input( new LayoutTextFieldModel( GAMServerModel.INPUT_KEY_NETWORK_CODE, "1234" ) ) );
      // Polls at most 100 times, 100 ms apart (about 10 seconds), and stops as soon as the status
      // leaves "closed".
      for ( int i = 0; i < 100 && "closed".equals( mod.getConnectionStatus() ); i++ )
      {
         Thread.sleep( 100 );
      }
      // Three orders because startNetwork adds orders 11, 12 and 13.
      assertEquals( "open|3 orders", mod.getConnectionStatus() + "|" + mod.getConnectionStatusText() );

      TestGAMServerModel loaded = new TestGAMServerModel();
      // The reloaded model must give back the name, the network code and the whole JSON key text
      // unchanged.
      loaded.setXML( mod.toXML() );
      assertEquals( "Ad server|1234|" + strKey, loaded.getName() + "|" + loaded.getGAMNetworkCode() + "|" + loaded.getGAMConfig() );
   }

   @Test
   void taskSettingsSavedLoadedAndRun() throws Exception
   {
      GAMCreativeTypeImageModel image = new GAMCreativeTypeImageModel();
      image.setCreativeName( "Sport banner" );
      image.setAdUnitWidth( "300" );
      image.setAdUnitHeight( "250" );
      image.setDestinationType( DestinationUrlType.CLICK_TO_WEB );
      image.setDestinationURL( "https://shop.example.com/sport" );
      GAMTaskAddCreativeToLineItem task = new GAMTaskAddCreativeToLineItem();
      task.setLineItemID( "502" );
      task.setCreativeType( GAMCreativeType.IMAGE );
      // The image setup is stored as XML text inside the task's own XML, so a reload has to parse
      // it a second time, as done below.
      task.setCreativeTypeSetup( image.toXML() );
      task.setActivateType( GAMLineItemActivateType.ALWAYS_ACTIVATE );
      task.setPreviewURLSite( "https://sport.example.com" );

      GAMTaskAddCreativeToLineItem t = new GAMTaskAddCreativeToLineItem();
      t.setXML( task.toXML() );
      GAMCreativeTypeImageModel img = new GAMCreativeTypeImageModel();
      img.setXML( t.getCreativeTypeSetup() );
      // The concatenation shows the text forms of IMAGE and ALWAYS_ACTIVATE, which are "image" and
      // "always".
      assertEquals( "502|image|always|https://sport.example.com", t.getLineItemID() + "|" + t.getCreativeType() + "|" + t.getActivateType()
            + "|" + t.getPreviewURLSite() );
      // No density was ever set on the image model, yet ONE_TO_ONE comes back after the round
      // trip.
      assertEquals( ImageDensity.ONE_TO_ONE, img.getImageDensity() );

      GAMUtil util = new GAMUtil();
      util.setData( mserver.createJSONKey( GAMUtilTest.ACCOUNT, GAMUtilTest.mkeys ), "1234" );
      Map<String, Object> map = new HashMap<>();
      // The PNG is 300x250 to match the ad unit size. The map is filled by the call; here it is
      // read for "previewURL".
      util.doAddImageToLineItem( "", "", GAMUtilTest.image( mpathDir, 300, 250 ), Long.parseLong( t.getLineItemID() ), img.getCreativeName(),
            Integer.parseInt( img.getAdUnitWidth() ), Integer.parseInt( img.getAdUnitHeight() ), img.getRemoteImage(), img.getImageDensity(),
            img.getDestinationType(), img.getDestinationURL(), t.getPreviewURLSite(), t.getActivateType(), map );
      // Line item 502 starts without creatives, so index 0 is the one just made.
      long lCreative = mserver.getCreativeIDs( 502 ).get( 0 );
      // ALWAYS_ACTIVATE gives line item 502 status READY.
      assertEquals( "Sport banner|https://shop.example.com/sport|CLICK_TO_WEB|READY", mserver.getValue( "Creative", lCreative, "name" )
            + "|" + mserver.getValue( "Creative", lCreative, "destinationUrl" ) + "|" + mserver.getValue( "Creative", lCreative,
                  "destinationUrlType" ) + "|" + mserver.getValue( "LineItem", 502, "status" ) );
      // The site URL appears percent-encoded in the siteUrl query parameter.
      assertEquals( mserver.getEndPoint() + "preview?lineItemId=502&creativeId=" + lCreative + "&siteUrl=https%3A%2F%2Fsport.example.com",
            map.get( "previewURL" ) );
   }
}
