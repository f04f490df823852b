/*
 * Assembles multipart/form-data request bodies with httpmime: a caller gets a builder from
 * createEntityBuilder, adds text and file parts to it one at a time, then builds the entity
 * itself. The builder is the only state, and the caller owns it; the helpers keep nothing between
 * calls. Logging is optional. When a listener is given, it records only part names, file names and
 * sizes, or character counts, and never the text values.
 */
package se.obmevo.www;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import se.obmevo.LogListener;

/**
 * Builds multipart/form-data request bodies (httpmime). Parameter values are never logged, since
 * passwords pass through here.
 */
public final class LHttpUtil
{
   /**
    * Private because the class holds only static helpers and is never instantiated.
    */
   private LHttpUtil()
   {
   }

   /**
    * @param log Receives a note of each part added, or null.
    * @return A new multipart builder, UTF-8 encoded, browser compatible.
    */
   public static MultipartEntityBuilder createEntityBuilder( LogListener log )
   {
      MultipartEntityBuilder entity = MultipartEntityBuilder.create();
      entity.setMode( HttpMultipartMode.BROWSER_COMPATIBLE );
      entity.setCharset( StandardCharsets.UTF_8 );
      return entity;
   }

   /**
    * Adds a file part, sent with its file name as application/octet-stream.
    */
   public static void addHttpFileParameter( MultipartEntityBuilder entity, String strName, File file, LogListener log )
   {
      // File.getName gives only the last path element, so the part's filename never carries the
      // local directory.
      entity.addBinaryBody( strName, file, ContentType.APPLICATION_OCTET_STREAM, file.getName() );
      if ( log != null )
      {
         log.log( Level.FINER, "Adds file parameter " + strName + ": " + file.getName() + " (" + file.length() + " bytes)" );
      }
   }

   /**
    * Adds a text part as text/plain in UTF-8. A null value is sent as "".
    */
   public static void addHttpTextParameter( MultipartEntityBuilder entity, String strName, String strValue, LogListener log )
   {
      // Mapping null to "" keeps the part in the body and lets the log count characters; a null
      // value is logged as 0 characters.
      String str = strValue == null ? "" : strValue;
      entity.addTextBody( strName, str, ContentType.create( "text/plain", StandardCharsets.UTF_8 ) );
      if ( log != null )
      {
         log.log( Level.FINER, "Adds text parameter " + strName + " (" + str.length() + " characters)" );
      }
   }
}
