/*
 * Sends one HTTP request with Apache HttpClient and reports the status and body in a map instead
 * of throwing. Each call builds its own client with the given time-outs, and createRequest picks
 * the request class from the method. Both the client and the response are closed by
 * try-with-resources before the map is returned. The object holds only the final URL, method and
 * body, so call can be repeated.
 */
package se.obmevo.restapi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * One REST call: the end point, the HTTP method and an optional JSON body. {@link #call(int, Logger)}
 * sends it and returns the answer as a map.
 */
public class RESTConnection
{
   /** Key of the HTTP status code (Integer) in the map returned by {@link #call(int, Logger)}. */
   private static final String RESPONSE_CODE = "response.code";
   /** Key of the body as text. */
   private static final String RESPONSE_RAW = "response.raw";
   /** Key of the exception when the call failed. */
   private static final String RESPONSE_EXCEPTION = "response.exception";

   private final String mstrURL;
   private final RESTCallType mtype;
   private final String mstrBody;

   /**
    * @param strURL   the end point
    * @param type     the HTTP method
    * @param strBody  a JSON body sent with POST and PUT, or null for none
    */
   public RESTConnection( String strURL, RESTCallType type, String strBody )
   {
      mstrURL = strURL;
      mtype = type;
      mstrBody = strBody;
   }

   /**
    * Sends the call. The map holds {@link #RESPONSE_CODE} and {@link #RESPONSE_RAW} when the server
    * answered, whatever its status, and {@link #RESPONSE_EXCEPTION} when the call failed.
    *
    * @param iTimeoutMs  connect and read time-out in milliseconds
    * @param logger      where the failure is logged, or null
    */
   public Map<String, Object> call( int iTimeoutMs, Logger logger )
   {
      Map<String, Object> mapResponse = new HashMap<>();
      // One value bounds connecting, waiting for a pooled connection and waiting for data; in
      // HttpClient 0 means no limit.
      RequestConfig config = RequestConfig.custom().setConnectTimeout( iTimeoutMs ).setConnectionRequestTimeout( iTimeoutMs )
            .setSocketTimeout( iTimeoutMs ).build();
      // A new client for each call, so calls share no connections; closing the client ends its
      // pool.
      try ( CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig( config ).build() )
      {
         HttpRequestBase request = createRequest();
         try ( CloseableHttpResponse response = client.execute( request ) )
         {
            // Every status is stored as it is: a 404 or 500 still gives a code and a body, not an
            // exception.
            mapResponse.put( RESPONSE_CODE, response.getStatusLine().getStatusCode() );
            // The body is read in full while the response is still open. UTF-8 applies only when
            // the response names no charset, and a response without an entity gives "".
            mapResponse.put( RESPONSE_RAW, response.getEntity() == null ? "" : EntityUtils.toString( response.getEntity(), StandardCharsets.UTF_8 ) );
         }
      }
      catch ( IOException | RuntimeException e )
      {
         // Reached on connection failures, time-outs and URLs the request class rejects; if
         // reading the body fails, the code may already be in the map.
         mapResponse.put( RESPONSE_EXCEPTION, e );
         if ( logger != null )
         {
            logger.log( Level.WARNING, "REST call to " + mstrURL + " failed", e );
         }
      }
      return mapResponse;
   }

   private HttpRequestBase createRequest()
   {
      HttpRequestBase request;
      // GET and DELETE return at once and never carry the body; only PUT and POST reach the body
      // step.
      switch ( mtype )
      {
         case GET:
            return new HttpGet( mstrURL );
         case DELETE:
            return new HttpDelete( mstrURL );
         case PUT:
            request = new HttpPut( mstrURL );
            break;
         default:
            request = new HttpPost( mstrURL );
      }
      // The cast holds because only HttpPut and HttpPost get this far, and both can carry an
      // entity. The body is sent as application/json in UTF-8.
      if ( mstrBody != null )
      {
         ( (HttpEntityEnclosingRequestBase) request ).setEntity( new StringEntity( mstrBody, ContentType.APPLICATION_JSON ) );
      }
      return request;
   }
}
