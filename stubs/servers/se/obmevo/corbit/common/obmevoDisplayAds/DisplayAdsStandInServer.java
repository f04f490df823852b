/*
 * Stand-in for a Display Ads server, for tests and trials only. It holds the configuration of
 * brands and ad type groups it is given at start, answers the config call (POST .../api/v1/config)
 * with it as JSON, and answers the upload end point (.../api/v1/upload) with 200 while uploads are
 * accepted, or 503 when told to refuse them. Loopback only, on a port chosen at start.
 *
 * By hand: java ... se.obmevo.corbit.common.obmevoDisplayAds.DisplayAdsStandInServer config.json
 */
package se.obmevo.corbit.common.obmevoDisplayAds;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DisplayAdsStandInServer
{
   public static final String CONFIG_PATH = "/api/v1/config";
   public static final String UPLOAD_PATH = "/api/v1/upload";

   private final HttpServer mserver;
   private final JSONObject mjsonConfig;
   private volatile boolean mfAcceptUploads = true;

   /**
    * Starts the server on 127.0.0.1 and a free port.
    *
    * @param jsonConfig  {"brands":[...], "adTypeGroups":[...]} as the config call returns it
    */
   public DisplayAdsStandInServer( JSONObject jsonConfig ) throws IOException
   {
      mjsonConfig = jsonConfig;
      mserver = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
      mserver.createContext( CONFIG_PATH, ex -> answer( ex, "POST".equals( ex.getRequestMethod() ) ? 200 : 405, mjsonConfig.toString() ) );
      mserver.createContext( UPLOAD_PATH, ex -> answer( ex, mfAcceptUploads ? 200 : 503, mfAcceptUploads ? "{}" : "{\"error\":\"uploads refused\"}" ) );
      mserver.start();
   }

   private static void answer( HttpExchange ex, int iCode, String strBody ) throws IOException
   {
      byte[] bytes = strBody.getBytes( StandardCharsets.UTF_8 );
      ex.getResponseHeaders().set( "Content-Type", "application/json" );
      ex.sendResponseHeaders( iCode, bytes.length );
      try ( OutputStream out = ex.getResponseBody() )
      {
         out.write( bytes );
      }
   }

   /** The upload end point, e.g. http://127.0.0.1:PORT/api/v1/upload */
   public String getUploadEndPoint()
   {
      return "http://127.0.0.1:" + mserver.getAddress().getPort() + UPLOAD_PATH;
   }

   public void setAcceptUploads( boolean fAccept )
   {
      mfAcceptUploads = fAccept;
   }

   public void stop()
   {
      mserver.stop( 0 );
   }

   public static void main( String[] args ) throws IOException
   {
      JSONObject json = args.length > 0 ? new JSONObject( new String( Files.readAllBytes( Paths.get( args[0] ) ), StandardCharsets.UTF_8 ) )
            : new JSONObject( "{\"brands\":[],\"adTypeGroups\":[]}" );
      DisplayAdsStandInServer server = new DisplayAdsStandInServer( json );
      System.out.println( "Display Ads stand-in: upload end point " + server.getUploadEndPoint() );
   }
}
