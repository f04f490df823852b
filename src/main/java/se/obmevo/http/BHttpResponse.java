/*
 * Takes a CloseableHttpResponse and, in the constructor, swaps its entity for a
 * BufferedHttpEntity. The network stream is read into memory once, and every later getRawText,
 * getJSON or raw entity read works on that copy. close must still be called, and it closes the
 * wrapped response.
 */
package se.obmevo.http;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps an HTTP response and buffers its body at once, so that the body can be read any number
 * of times (as text, as JSON, or again through the raw response's entity).
 */
public class BHttpResponse implements Closeable
{
   private final CloseableHttpResponse mresponse;

   /**
    * Wraps a response, reading its whole body into memory.
    * 
    * @param response The response
    * @throws IOException If the body cannot be read
    */
   public BHttpResponse( CloseableHttpResponse response ) throws IOException
   {
      mresponse = response;
      // A response without a body, such as a 204, has no entity. It is left as null, and
      // getRawText then returns "".
      if ( response.getEntity() != null )
      {
         // Buffering reads the whole body right here, so a broken stream fails in the constructor
         // with an IOException.
         response.setEntity( new BufferedHttpEntity( response.getEntity() ) );
      }
   }

   /**
    * @return The wrapped response; its entity holds the buffered body
    */
   public CloseableHttpResponse getRawResponse()
   {
      return mresponse;
   }

   /**
    * @return The body as text in the charset of the response (UTF-8 if none is named); "" if the
    *         response had no body
    * @throws IOException If the body cannot be read
    */
   public String getRawText() throws IOException
   {
      HttpEntity entity = mresponse.getEntity();
      // UTF-8 is only the fallback: EntityUtils uses the charset named in the Content-Type header
      // when there is one.
      return entity == null ? "" : EntityUtils.toString( entity, StandardCharsets.UTF_8 );
   }

   /**
    * @return The body parsed as a JSON object, or null if it is not one
    * @throws IOException If the body cannot be read
    */
   public JSONObject getJSON() throws IOException
   {
      try
      {
         // An empty body, a JSON array or plain text all throw JSONException and come back as
         // null.
         return new JSONObject( getRawText() );
      }
      catch ( JSONException e )
      {
         return null;
      }
   }

   /**
    * Closes the wrapped response.
    */
   @Override
   public void close() throws IOException
   {
      mresponse.close();
   }
}
