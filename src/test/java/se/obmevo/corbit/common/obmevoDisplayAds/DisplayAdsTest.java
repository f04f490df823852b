package se.obmevo.corbit.common.obmevoDisplayAds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.scene.paint.Color;

class DisplayAdsTest
{
   /**
    * Two brands and two ad-type groups holding three child types in all. The config flattens the
    * children into one category list, and each child keeps its group's name.
    */
   private static final String CONFIG = "{\"brands\":[{\"name\":\"News\",\"domainNamePattern\":\"*.news.test\",\"headerLabel\":\"Daily\","
         + "\"primaryColor\":\"#FF8000\",\"embedded\":true},{\"name\":\"Sport\",\"domainNamePattern\":\"sport.test\",\"headerLabel\":\"Sport\","
         + "\"primaryColor\":\"#000010\",\"embedded\":false}],"
         + "\"adTypeGroups\":[{\"name\":\"Banner\",\"childrenDetails\":[{\"did\":4,\"name\":\"Top\"},{\"did\":7,\"name\":\"Side\"}]},"
         + "{\"name\":\"Video\",\"childrenDetails\":[{\"did\":9,\"name\":\"Pre-roll\"}]}]}";

   private DisplayAdsStandInServer mserver;

   @BeforeEach
   void start() throws IOException
   {
      // A new server for each test keeps setAcceptUploads and stop from one test out of the next.
      mserver = new DisplayAdsStandInServer( new JSONObject( CONFIG ) );
   }

   @AfterEach
   void stop()
   {
      mserver.stop();
   }

   @Test
   void configIsReadFromTheServerOfTheUploadEndPoint() throws IOException
   {
      String strUpload = mserver.getUploadEndPoint();
      // The config end point is the upload end point with /upload replaced by /config. The same
      // address comes out when /upload is missing, and the server root is everything before /api/.
      String strConfig = ObmevoDisplayAdsUtil.calculateConfigEndPoint( strUpload );
      assertEquals( strUpload.replace( "/upload", "/config" ), strConfig );
      assertEquals( strConfig, ObmevoDisplayAdsUtil.calculateConfigEndPoint( strUpload.replace( "/upload", "" ) ) );
      assertEquals( strUpload.substring( 0, strUpload.indexOf( "/api/" ) ), ObmevoDisplayAdsUtil.calculateServerRoot( strUpload ) );

      ObmevoDisplayAdsConfig config = new ObmevoDisplayAdsUtil().doGetConfig( strConfig );
      assertEquals( 2, config.getBrands().size() );
      ObmevoDisplayAdsConfig.Brand brand = config.getBrands().get( 0 );
      assertEquals( "News", brand.getName() );
      assertEquals( "*.news.test", brand.getDomainNamePattern() );
      assertEquals( "Daily", brand.getHeaderLabel() );
      // #FF8000 reads as red 255, green 128, blue 0.
      assertEquals( Color.rgb( 255, 128, 0 ), brand.getPrimaryColor() );
      assertTrue( brand.isEmbedded() );
      assertFalse( config.getBrands().get( 1 ).isEmbedded() );

      assertEquals( 3, config.getCategories().size() );
      // Index 1 is the second child of the first group: Banner's Side, with database ID 7.
      ObmevoDisplayAdsConfig.Category side = config.getCategories().get( 1 );
      assertEquals( "Banner", side.getGroup() );
      assertEquals( 7, side.getDatabaseID() );
      assertEquals( "Side", side.getName() );
      assertEquals( "Video", config.getCategories().get( 2 ).getGroup() );
   }

   @Test
   void pingFollowsTheServerAndErrorsFailTheConfigCall() throws IOException
   {
      String strUpload = mserver.getUploadEndPoint();
      assertTrue( ObmevoDisplayAdsUtil.doPingUploadAd( strUpload, null ) );

      mserver.setAcceptUploads( false );
      // With uploads refused, the ping reports false instead of throwing.
      assertFalse( ObmevoDisplayAdsUtil.doPingUploadAd( strUpload, null ) );
      // an end point that answers with an error status: the code leads the message
      IOException e = assertThrows( IOException.class, () -> ObmevoDisplayAdsUtil.doGetConfig( strUpload, null ) );
      // The status code leads the message: 503 here, answered while uploads are refused.
      assertTrue( e.getMessage().startsWith( "503" ), e.getMessage() );

      mserver.stop();
      // Once the server is stopped the ping still answers false, while the config call throws.
      assertFalse( ObmevoDisplayAdsUtil.doPingUploadAd( strUpload, null ) );
      assertThrows( IOException.class, () -> ObmevoDisplayAdsUtil.doGetConfig( ObmevoDisplayAdsUtil.calculateConfigEndPoint( strUpload ), null ) );
      // Replaces the stopped server so that the @AfterEach stop has a running server to stop, as
      // in every other test.
      mserver = new DisplayAdsStandInServer( new JSONObject( CONFIG ) );
   }
}
