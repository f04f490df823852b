/*
 * Runs GAMUtil against a GAMStandInServer that holds one network with fixed orders, sites and line
 * items. Before each test, start builds the server and a GAMUtil whose JSON key names ACCOUNT and
 * is signed with the shared mkeys; after it, stop shuts the server and clears gam.endpoint.
 * startNetwork, createKeys and image are package-visible, so GAMSettingsTest reuses the same
 * network and key. Each test checks what the server holds after a call: creative fields, line item
 * status, and the preview URL that GAMUtil puts into the result map.
 */
package se.obmevo.corbit.common.googleAdManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.api.ads.admanager.axis.v202111.DestinationUrlType;
import com.google.api.ads.admanager.axis.v202111.ImageDensity;

import se.obmevo.corbit.common.FTFile;

/**
 * GAMUtil jobs against the Ad Manager stand-in: counting orders and sites, and adding an image
 * creative to a line item.
 */
public class GAMUtilTest
{
   /**
    * The account name written into every JSON key here. The login test signs a key with another
    * pair and swaps this name into it.
    */
   static final String ACCOUNT = "worker@stand-in.iam.gserviceaccount.com";
   /**
    * Static so that one 2048-bit RSA pair serves this class and GAMSettingsTest alike.
    */
   static KeyPair mkeys;

   GAMStandInServer mserver;
   GAMUtil mutil;
   @TempDir
   Path mpathDir;

   @BeforeAll
   static void createKeys() throws Exception
   {
      // Generating the key is slow, so a second call, such as from GAMSettingsTest, reuses the
      // pair.
      if ( mkeys != null )
      {
         return;
      }
      KeyPairGenerator gen = KeyPairGenerator.getInstance( "RSA" );
      gen.initialize( 2048 );
      mkeys = gen.generateKeyPair();
   }

   /**
    * Network 1234: three orders, two sites, line item 501 (order 11) with 300x250 and 728x90
    * placeholders and line item 502 (order 12) with one 300x250 placeholder.
    */
   static GAMStandInServer startNetwork() throws IOException
   {
      GAMStandInServer server = new GAMStandInServer( "1234" );
      // The third argument is the advertiser: creatives for line item 501 (order 11) carry
      // advertiserId 7001. Order 13 shares that advertiser.
      server.addOrder( 11, "Spring", 7001 );
      server.addOrder( 12, "Summer", 7002 );
      server.addOrder( 13, "Autumn", 7001 );
      server.addSite( 21, "https://news.example.com" );
      server.addSite( 22, "https://sport.example.com" );
      // The trailing numbers are width and height pairs, one placeholder per pair, so 501 gets
      // 300x250 and 728x90.
      server.addLineItem( 501, 11, "Front page", 300, 250, 728, 90 );
      server.addLineItem( 502, 12, "Sport page", 300, 250 );
      // Stays set until stop() clears it.
      System.setProperty( "gam.endpoint", server.getEndPoint() );
      return server;
   }

   static FTFile image( Path pathDir, int iWidth, int iHeight ) throws IOException
   {
      File file = pathDir.resolve( "banner-" + iWidth + "x" + iHeight + ".png" ).toFile();
      // A blank RGB image of exactly the given size. The failures test relies on the size being
      // exact.
      ImageIO.write( new BufferedImage( iWidth, iHeight, BufferedImage.TYPE_INT_RGB ), "png", file );
      return new FTFile( file );
   }

   @BeforeEach
   void start() throws IOException
   {
      mserver = startNetwork();
      mutil = new GAMUtil();
      mutil.setData( mserver.createJSONKey( ACCOUNT, mkeys ), "1234" );
   }

   @AfterEach
   void stop()
   {
      mserver.stop();
      System.clearProperty( "gam.endpoint" );
   }

   private Map<String, Object> add( FTFile file, long lLineItem, int iWidth, int iHeight, String strSite, GAMLineItemActivateType type )
         throws Exception
   {
      Map<String, Object> map = new HashMap<>();
      // The creative name is "Banner " plus the width, so a 300-wide image gives "Banner 300". The
      // remote image is empty and the density is ONE_TO_ONE.
      mutil.doAddImageToLineItem( "unused", "unused", file, lLineItem, "Banner " + iWidth, iWidth, iHeight, "", ImageDensity.ONE_TO_ONE,
            DestinationUrlType.CLICK_TO_WEB, "https://shop.example.com", strSite, type, map );
      return map;
   }

   @Test
   void countsOrdersAndSites() throws Exception
   {
      assertEquals( 3, mutil.doGetOrderCount() );
      assertEquals( 2, mutil.doGetSites() );
   }

   @Test
   void addsImagesAndActivatesWhenAllPlaceholdersHaveCreatives() throws Exception
   {
      Map<String, Object> map = add( image( mpathDir, 300, 250 ), 501, 300, 250, "https://news.example.com",
            GAMLineItemActivateType.ACTIVATE_IF_ALL_CREATIVES_EXISTS );
      List<Long> lstCreatives = mserver.getCreativeIDs( 501 );
      assertEquals( 1, lstCreatives.size() );
      long lCreative = lstCreatives.get( 0 );
      // The creative takes its size from the 300x250 image and its advertiser 7001 from order 11.
      // The asset width of 300 is read from the uploaded PNG.
      assertEquals( "300x250|Banner 300|7001|https://shop.example.com|300", mserver.getValue( "Creative", lCreative, "size/width" ) + "x"
            + mserver.getValue( "Creative", lCreative, "size/height" ) + "|" + mserver.getValue( "Creative", lCreative, "name" ) + "|"
            + mserver.getValue( "Creative", lCreative, "advertiserId" ) + "|" + mserver.getValue( "Creative", lCreative, "destinationUrl" )
            + "|" + mserver.getValue( "Creative", lCreative, "primaryImageAsset/size/width" ) );
      // the site preview of the new association replaces the creative's own preview
      assertEquals( mserver.getEndPoint() + "preview?lineItemId=501&creativeId=" + lCreative + "&siteUrl=https%3A%2F%2Fnews.example.com",
            map.get( "previewURL" ) );
      // the 728x90 placeholder has no creative yet
      assertEquals( "INACTIVE", mserver.getValue( "LineItem", 501, "status" ) );

      // An empty site creates no site association, so the preview is the creative's own
      // previewUrl, as the check below shows.
      map = add( image( mpathDir, 728, 90 ), 501, 728, 90, "", GAMLineItemActivateType.ACTIVATE_IF_ALL_CREATIVES_EXISTS );
      assertEquals( 2, mserver.getCreativeIDs( 501 ).size() );
      // Both placeholders of 501 now have a creative, so ACTIVATE_IF_ALL_CREATIVES_EXISTS
      // activates it.
      assertEquals( "READY", mserver.getValue( "LineItem", 501, "status" ) );
      assertEquals( mserver.getValue( "Creative", mserver.getCreativeIDs( 501 ).get( 1 ), "previewUrl" ), map.get( "previewURL" ) );
      // Line item 502 was not touched and keeps its starting status.
      assertEquals( "INACTIVE", mserver.getValue( "LineItem", 502, "status" ) );
   }

   @Test
   void lineItemWithoutPlaceholdersTakesTheGivenSize() throws Exception
   {
      // No size pairs are given, so 503 has no placeholders.
      mserver.addLineItem( 503, 12, "Plain" );
      // A size of 0x0 with no placeholder to take a size from is refused before any creative
      // exists, so the list stays empty.
      IOException e = assertThrows( IOException.class, () -> add( image( mpathDir, 300, 250 ), 503, 0, 0, "",
            GAMLineItemActivateType.ACTIVATE_IF_ALL_CREATIVES_EXISTS ) );
      assertEquals( "No size given and line item 503 has no creative placeholder|[]", e.getMessage() + "|" + mserver.getCreativeIDs( 503 ) );
      // Once a size is given, the creative is made. With no unfilled placeholders, the line item
      // becomes READY.
      add( image( mpathDir, 300, 250 ), 503, 300, 250, "", GAMLineItemActivateType.ACTIVATE_IF_ALL_CREATIVES_EXISTS );
      assertEquals( "1|READY", mserver.getCreativeIDs( 503 ).size() + "|" + mserver.getValue( "LineItem", 503, "status" ) );
   }

   @Test
   void failures() throws Exception
   {
      // a line item that does not exist
      IOException e = assertThrows( IOException.class, () -> add( image( mpathDir, 300, 250 ), 999, 300, 250, "",
            GAMLineItemActivateType.ALWAYS_ACTIVATE ) );
      assertEquals( "Could not fetch line item with ID 999", e.getMessage() );

      // the image is not of the size given: the creative is refused, nothing is associated or activated
      e = assertThrows( IOException.class, () -> add( image( mpathDir, 300, 250 ), 501, 728, 90, "", GAMLineItemActivateType.ALWAYS_ACTIVATE ) );
      assertTrue( e.getMessage().contains( "ImageError.UNEXPECTED_SIZE" ), e.getMessage() );
      // Even with ALWAYS_ACTIVATE, a refused creative leaves no creative behind and the status
      // stays INACTIVE.
      assertEquals( "[]|INACTIVE", mserver.getCreativeIDs( 501 ) + "|" + mserver.getValue( "LineItem", 501, "status" ) );

      // a key the service does not know fails the login
      KeyPairGenerator gen = KeyPairGenerator.getInstance( "RSA" );
      gen.initialize( 2048 );
      String strKey = mserver.createJSONKey( "other@stand-in.iam.gserviceaccount.com", gen.generateKeyPair() );
      // The key now names the known account, but it is signed by a fresh pair rather than mkeys,
      // and the login is refused.
      mutil.setData( strKey.replace( "other@", "worker@" ), "1234" );
      // The size is 0x0 here, but the failed login comes before any size handling.
      e = assertThrows( IOException.class, () -> add( image( mpathDir, 300, 250 ), 502, 0, 0, "", GAMLineItemActivateType.ALWAYS_ACTIVATE ) );
      assertEquals( "Could not login to Google Ad Manager", e.getMessage() );
      assertEquals( "[]", mserver.getCreativeIDs( 502 ).toString() );
   }
}
