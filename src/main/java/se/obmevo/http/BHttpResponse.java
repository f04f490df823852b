package se.obmevo.http;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps an HTTP response and buffers its body at once, so that the body can be read any number
 * of times (as text, as JSON, as bytes, or again through the raw response's entity).
 */
public class BHttpResponse implements Closeable
{
   private final CloseableHttpResponse mresponse;
   private final byte[] mabBody;
   private final Charset mcharset;

   /**
    * Wraps a response, reading its whole body into memory.
    * 
    * @param response The response (may be null)
    * @throws IOException If the body cannot be read
    */
   public BHttpResponse( CloseableHttpResponse response ) throws IOException
   {
      mresponse = response;
      HttpEntity entity = response == null ? null : response.getEntity();
      Charset charset = null;
      byte[] abBody = null;
      if ( entity != null )
      {
         try
         {
            ContentType type = ContentType.get( entity );
            charset = type == null ? null : type.getCharset();
         }
         catch ( RuntimeException e )
         {
            // An unreadable or unknown charset falls back to UTF-8
         }
         abBody = EntityUtils.toByteArray( entity );
         // Replaces the consumed entity with a buffered copy that can be read again
         ByteArrayEntity entityBuffered = new ByteArrayEntity( abBody == null ? new byte[0] : abBody );
         entityBuffered.setContentType( entity.getContentType() );
         entityBuffered.setContentEncoding( entity.getContentEncoding() );
         response.setEntity( entityBuffered );
      }
      mabBody = abBody == null ? new byte[0] : abBody;
      mcharset = charset == null ? StandardCharsets.UTF_8 : charset;
   }

   /**
    * @return The wrapped response; its entity holds the buffered body
    */
   public CloseableHttpResponse getRawResponse()
   {
      return mresponse;
   }

   /**
    * @return The body as bytes (empty if the response had none)
    */
   public byte[] getRawBytes()
   {
      return mabBody.clone();
   }

   /**
    * @return The body as text in the charset of the response (UTF-8 if none is named); "" if the
    *         response had no body
    * @throws IOException Not thrown once the body is buffered; kept for callers
    */
   public String getRawText() throws IOException
   {
      return new String( mabBody, mcharset );
   }

   /**
    * @return The body parsed as a JSON object, or null if it is not one
    * @throws IOException Not thrown once the body is buffered; kept for callers
    */
   public JSONObject getJSON() throws IOException
   {
      String strText = getRawText();
      if ( strText.isBlank() )
      {
         return null;
      }
      try
      {
         return new JSONObject( strText );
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
      if ( mresponse != null )
      {
         mresponse.close();
      }
   }
}
