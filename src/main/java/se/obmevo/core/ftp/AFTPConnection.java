/*
 * Base class for remote file access. It reads its settings from a JSON object, picks the SFTP or
 * FTP subclass, and routes each operation through execute, which connects lazily and retries once
 * after a dropped connection. Subclasses supply the protocol through the Impl methods,
 * isConnected, isAlive and completeTransfer. A static map ties the exact JSON text of the settings
 * to a connection, so remote files can find it again. Streamed reads and writes each open a
 * separate connection from the same settings and release it when the stream is closed.
 */
package se.obmevo.core.ftp;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A connection to an FTP, FTPS or SFTP server, made from the settings of the FTP source or action
 * ({@link #fromJSON(JSONObject)}). It connects on first use, and connects again when a call finds
 * the connection closed by the server. A remote file ({@link LFtpFile}) made from {@link #toJSON()}
 * uses this connection, and after its XML form is read back one made from the same settings. Calls
 * on one connection run one at a time; streams use a connection of their own.
 */
public abstract class AFTPConnection
{

   // JSON keys, the same as the FTP source/action property keys
   private static final String J_CONNECTION_TYPE = "connectionType";
   private static final String J_ENCODING = "encoding";
   private static final String J_FTPS_CONNECTION_STRATEGY = "connectionStrategy";
   private static final String J_PASSIVE = "passive";
   private static final String J_PASSWORD = "pw-account";
   private static final String J_PRIVATE_KEY_PATH = "sftp.auth.privateKeyPath";
   private static final String J_SERVER_ADDRESS = "serverAddress";
   private static final String J_SERVER_PORT = "serverPort";
   private static final String J_SFTP_AUTH_TYPE = "sftpAuthType";
   private static final String J_TRANSFER_TYPE = "transferType";
   private static final String J_USER = "account";

   /** Connect and read timeout in milliseconds. */
   protected static final int TIMEOUT = 30000;

   /** The connections by the text of their settings, for the files made from those settings. */
   private static final Map<String, AFTPConnection> MAP_CONNECTION = new HashMap<>();

   /**
    * All settings are final and are read once by the constructor from the JSON keys.
    */
   protected final FTPConnectionType mtype;
   protected final String mstrServerAddress;
   protected final int miServerPort;
   protected final String mstrUser;
   protected final String mstrPassword;
   protected final String mstrEncoding;
   protected final boolean mfPassive;
   protected final FTPTransferType mtransferType;
   protected final FTPSConnectionStrategy mstrategy;
   protected final SFTPAuthType msftpAuthType;
   protected final String mstrPrivateKeyPath;

   protected AFTPConnection( final JSONObject json )
   {
      mtype = FTPConnectionType.parse( json.optString( J_CONNECTION_TYPE ) );
      mstrServerAddress = json.optString( J_SERVER_ADDRESS );
      // A missing port gives 21 for every connection type, SFTP included; a non-numeric value
      // throws NumberFormatException.
      miServerPort = Integer.parseInt( json.optString( J_SERVER_PORT, "21" ) );
      mstrUser = json.optString( J_USER );
      mstrPassword = json.optString( J_PASSWORD );
      mstrEncoding = json.optString( J_ENCODING, "UTF-8" );
      // Passive mode is on when the key is missing and off for any value other than the exact text
      // "true".
      mfPassive = "true".equals( json.optString( J_PASSIVE, "true" ) );
      mtransferType = FTPTransferType.parse( json.optString( J_TRANSFER_TYPE ) );
      mstrategy = FTPSConnectionStrategy.parse( json.optString( J_FTPS_CONNECTION_STRATEGY ) );
      msftpAuthType = SFTPAuthType.parse( json.optString( J_SFTP_AUTH_TYPE ) );
      mstrPrivateKeyPath = json.optString( J_PRIVATE_KEY_PATH );
   }

   /**
    * Makes an unconnected connection from the FTP source or action properties, or from
    * {@link #toJSON()}; missing keys take the defaults of those models. SFTP is served by JSch, FTP
    * and FTPS by Commons Net.
    */
   public static AFTPConnection fromJSON( final JSONObject json )
   {
      // Every parsed type other than SFTP gives an FTPConnection.
      return FTPConnectionType.parse( json.optString( J_CONNECTION_TYPE ) ) == FTPConnectionType.SFTP ? new SFTPConnection( json ) : new FTPConnection( json );
   }

   /**
    * @return the connection whose {@link #toJSON()} gave this text, else one made from it
    */
   static AFTPConnection getConnection( final String strJSON )
   {
      synchronized ( MAP_CONNECTION )
      {
         // The key must match the stored text exactly, so text that differs in any setting, or in
         // key order, yields a separate connection. Lookup and creation run under one lock, so
         // concurrent callers get the same instance.
         return MAP_CONNECTION.computeIfAbsent( strJSON, str -> fromJSON( new JSONObject( str ) ) );
      }
   }

   /**
    * The settings, password included, under the FTP model property keys. Files made from them use
    * this connection, unless another connection gave the same settings first.
    */
   public JSONObject toJSON()
   {
      final JSONObject json = new JSONObject();

      json.put( J_CONNECTION_TYPE, mtype.getValue() );
      json.put( J_SERVER_ADDRESS, mstrServerAddress );
      // Port and passive flag are written as strings, matching the constructor, which reads them
      // with optString.
      json.put( J_SERVER_PORT, String.valueOf( miServerPort ) );
      json.put( J_USER, mstrUser );
      json.put( J_PASSWORD, mstrPassword );
      json.put( J_ENCODING, mstrEncoding );
      json.put( J_PASSIVE, String.valueOf( mfPassive ) );
      json.put( J_TRANSFER_TYPE, mtransferType.getValue() );
      json.put( J_FTPS_CONNECTION_STRATEGY, mstrategy.getValue() );
      json.put( J_SFTP_AUTH_TYPE, msftpAuthType.getValue() );
      json.put( J_PRIVATE_KEY_PATH, mstrPrivateKeyPath );

      synchronized ( MAP_CONNECTION )
      {
         // Calling toJSON registers this connection as a side effect; a later connection whose
         // text is identical leaves the first one in place.
         MAP_CONNECTION.putIfAbsent( json.toString(), this );
      }

      return json;
   }

   @Override
   public String toString()
   {
      // The password is left out of this text.
      return mtype.getValue() + "://" + mstrUser + "@" + mstrServerAddress + ":" + miServerPort;
   }

   // ---- connection

   /**
    * Logs out and closes the connection; errors are ignored. The next call connects again.
    */
   public synchronized void disconnect()
   {
      // Shares the instance lock with execute, so it waits for a running call to finish before
      // closing.
      disconnectImpl();
   }

   protected abstract boolean isConnected();

   /**
    * Connects and logs in.
    * 
    * @throws IOException if the server cannot be reached or refuses the login
    */
   protected abstract void connectImpl() throws IOException;

   protected abstract void disconnectImpl();

   /**
    * @return true if the connection is still usable (it may ask the server)
    */
   protected abstract boolean isAlive();

   /**
    * A call on the connection.
    */
   private interface Call<T>
   {
      T call() throws IOException;
   }

   /**
    * Runs a call, connecting first. When the call fails because the server closed the connection
    * (as servers do with idle ones), it connects again and repeats the call once.
    */
   private synchronized <T> T execute( final Call<T> call ) throws IOException
   {
      // Checked before connecting, so a failure on a freshly made connection is not retried.
      final boolean fWasConnected = isConnected();

      if ( !fWasConnected )
      {
         connectImpl();
      }

      try
      {
         return call.call();
      }
      catch ( final IOException e )
      {
         // Rethrown unchanged when the connection was new or still answers, since the error then
         // comes from the operation itself.
         if ( !fWasConnected || isAlive() )
         {
            throw e;
         }
      }

      // Example: a call on an idle connection fails and isAlive reports false, so the connection
      // is rebuilt and the call runs a second time; a second failure propagates to the caller.
      disconnectImpl();
      connectImpl();

      return call.call();
   }

   // ---- operations

   /**
    * Lists a folder. The result may hold the "." and ".." entries.
    * 
    * @param strPath the folder path
    * @return the entries, each an {@link LFtpFile} using this connection
    * @throws IOException if the folder cannot be listed
    */
   public List<LFtpFile> list( final String strPath ) throws IOException
   {
      return execute( () -> listImpl( strPath ) );
   }

   /**
    * Reads the attributes of a file or folder.
    * 
    * @return a file holding the attributes, or null if there is nothing at the path
    */
   LFtpFile stat( final String strPath ) throws IOException
   {
      return execute( () -> statImpl( strPath ) );
   }

   boolean delete( final String strPath, final boolean fDirectory ) throws IOException
   {
      return execute( () -> deleteImpl( strPath, fDirectory ) );
   }

   boolean rename( final String strFrom, final String strTo ) throws IOException
   {
      return execute( () -> renameImpl( strFrom, strTo ) );
   }

   /**
    * Makes one folder (its parent must exist).
    */
   boolean makeDirectory( final String strPath ) throws IOException
   {
      return execute( () -> makeDirectoryImpl( strPath ) );
   }

   /**
    * Sets the modification time (the server keeps whole seconds).
    */
   boolean setModificationTime( final String strPath, final long lTime ) throws IOException
   {
      return execute( () -> setModificationTimeImpl( strPath, lTime ) );
   }

   /**
    * Opens a stream.
    */
   private interface Open<S>
   {
      S open( AFTPConnection conn ) throws IOException;
   }

   /**
    * Opens a stream on a connection of its own, which is ended if that fails.
    */
   private <S> S openOnOwnConnection( final Open<S> open ) throws IOException
   {
      // toJSON also registers this connection in the shared map; the copy made here is not put in
      // the map and serves only the stream.
      final AFTPConnection conn = fromJSON( toJSON() );

      try
      {
         // connectImpl is called directly rather than through execute, so a failed connect is not
         // retried.
         conn.connectImpl();

         return open.open( conn );
      }
      catch ( final IOException | RuntimeException e )
      {
         // Releasing the new connection on any failure, in connecting or in opening, keeps a
         // half-open connection from being left behind.
         conn.disconnect();
         throw e;
      }
   }

   /**
    * Opens the content of a remote file on a connection of its own, which closing the stream ends.
    */
   InputStream retrieveFileStream( final String strPath ) throws IOException
   {
      return openOnOwnConnection( conn -> new FilterInputStream( conn.retrieveFileStreamImpl( strPath ) )
      {
         private boolean mfClosed;

         @Override
         public void close() throws IOException
         {
            // The flag makes a second close do nothing, so completeTransfer and disconnect run
            // only once.
            if ( !mfClosed )
            {
               mfClosed = true;
               try
               {
                  super.close();
                  // The transfer is ended only after the data stream has been closed; a false
                  // result is reported as an IOException.
                  if ( !conn.completeTransfer() )
                  {
                     throw new IOException( "Could not read " + strPath );
                  }
               }
               finally
               {
                  // The private connection is released even when closing the stream or completing
                  // the transfer fails.
                  conn.disconnect();
               }
            }
         }
      } );
   }

   /**
    * Opens a remote file for writing on a connection of its own, which closing the stream ends.
    * 
    * @param fAppend true to add to the end of an existing file
    */
   OutputStream storeFileStream( final String strPath, final boolean fAppend ) throws IOException
   {
      return openOnOwnConnection( conn -> new FilterOutputStream( conn.storeFileStreamImpl( strPath, fAppend ) )
      {
         private boolean mfClosed;

         @Override
         public void write( final byte[] rgb, final int iOffset, final int iLength ) throws IOException
         {
            // Writes the whole range in one call, whereas FilterOutputStream's own version passes
            // the bytes on one at a time.
            out.write( rgb, iOffset, iLength );
         }

         @Override
         public void close() throws IOException
         {
            if ( !mfClosed )
            {
               mfClosed = true;
               try
               {
                  super.close();
                  if ( !conn.completeTransfer() )
                  {
                     throw new IOException( "Could not write " + strPath );
                  }
               }
               finally
               {
                  conn.disconnect();
               }
            }
         }
      } );
   }

   protected abstract List<LFtpFile> listImpl( String strPath ) throws IOException;

   protected abstract LFtpFile statImpl( String strPath ) throws IOException;

   protected abstract boolean deleteImpl( String strPath, boolean fDirectory ) throws IOException;

   protected abstract boolean renameImpl( String strFrom, String strTo ) throws IOException;

   protected abstract boolean makeDirectoryImpl( String strPath ) throws IOException;

   protected abstract boolean setModificationTimeImpl( String strPath, long lTime ) throws IOException;

   protected abstract InputStream retrieveFileStreamImpl( String strPath ) throws IOException;

   protected abstract OutputStream storeFileStreamImpl( String strPath, boolean fAppend ) throws IOException;

   /**
    * Ends the transfer of a stream once it is closed.
    * 
    * @return false if the server reports the transfer failed
    */
   protected abstract boolean completeTransfer() throws IOException;

   /**
    * Joins a folder path and a name with one '/'.
    */
   static String join( final String strFolder, final String strName )
   {
      if ( strFolder == null || strFolder.isEmpty() )
      {
         return strName;
      }

      // Example: ("/in", "a.txt") and ("/in/", "a.txt") both give "/in/a.txt"; a null or empty
      // folder returns the name unchanged, and a leading '/' in the name is kept.
      return strFolder.endsWith( "/" ) ? strFolder + strName : strFolder + "/" + strName;
   }
}
