package se.obmevo.core.ftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * A connection to an FTP, FTPS or SFTP server. It connects on first use and reconnects once when a
 * call finds the connection lost. Its settings go to and come from JSON ({@link #toJSON()},
 * {@link #fromJSON(JSONObject)}) under the same keys as the FTP source and action properties, so a
 * remote file ({@link LFtpFile}) can connect again after it has been read back from its XML form.
 * Connections made from the same settings are shared ({@link #getConnection(JSONObject)}); calls
 * on one connection run one at a time, and streams use a connection of their own.
 */
public abstract class AFTPConnection
{

   // JSON keys, the same as the FTP source/action property keys
   public static final String J_CONNECTION_TYPE = "connectionType";
   public static final String J_ENCODING = "encoding";
   public static final String J_FTPS_CONNECTION_STRATEGY = "connectionStrategy";
   public static final String J_PASSIVE = "passive";
   public static final String J_PASSWORD = "pw-account";
   public static final String J_PRIVATE_KEY_PATH = "sftp.auth.privateKeyPath";
   public static final String J_SERVER_ADDRESS = "serverAddress";
   public static final String J_SERVER_PORT = "serverPort";
   public static final String J_SFTP_AUTH_TYPE = "sftpAuthType";
   public static final String J_TRANSFER_TYPE = "transferType";
   public static final String J_USER = "account";

   /** Connect and read timeout in milliseconds. */
   public static final int TIMEOUT = 30000;

   private static final Map<String, AFTPConnection> MAP_SHARED = new HashMap<>();

   private final FTPConnectionType mtype;
   private String mstrServerAddress;
   private int miServerPort;
   private String mstrUser;
   private String mstrPassword;
   private String mstrEncoding = "UTF-8";
   private boolean mfPassive = true;
   private FTPTransferType mtransferType = FTPTransferType.AUTO;
   private FTPSConnectionStrategy mstrategy = FTPSConnectionStrategy.IMPLICIT_SSL;
   private SFTPAuthType msftpAuthType = SFTPAuthType.CLIENT;
   private String mstrPrivateKeyPath = "";

   protected AFTPConnection( final FTPConnectionType type )
   {
      mtype = type;
   }

   /**
    * Creates an unconnected connection of the given type: {@link FTPConnectionType#SFTP} is served by
    * JSch, FTP and FTPS by Commons Net.
    */
   public static AFTPConnection create( final FTPConnectionType type, final String strServerAddress, final int iServerPort, final String strUser, final String strPassword )
   {
      final AFTPConnection conn = type == FTPConnectionType.SFTP ? new SFTPConnection() : new FTPConnection( type == null ? FTPConnectionType.FTP : type );

      conn.mstrServerAddress = strServerAddress == null ? "" : strServerAddress.trim();
      conn.miServerPort = iServerPort;
      conn.mstrUser = strUser == null ? "" : strUser;
      conn.mstrPassword = strPassword == null ? "" : strPassword;

      return conn;
   }

   /**
    * Creates an unconnected connection from the JSON that {@link #toJSON()} wrote (or from FTP
    * model properties). Missing keys take the model defaults: FTP, port 21, passive, UTF-8.
    */
   public static AFTPConnection fromJSON( final JSONObject json )
   {
      final AFTPConnection conn = create( FTPConnectionType.parse( json.optString( J_CONNECTION_TYPE, FTPConnectionType.FTP.getValue() ) ), json.optString( J_SERVER_ADDRESS, "" ),
            Integer.parseInt( json.optString( J_SERVER_PORT, "21" ).trim() ), json.optString( J_USER, "" ), json.optString( J_PASSWORD, "" ) );

      conn.setEncoding( json.optString( J_ENCODING, "UTF-8" ) );
      conn.setPassive( !"false".equals( json.optString( J_PASSIVE, "true" ) ) );
      conn.setTransferType( FTPTransferType.parse( json.optString( J_TRANSFER_TYPE, FTPTransferType.AUTO.getValue() ) ) );
      conn.setFTPSConnectionStrategy( FTPSConnectionStrategy.parse( json.optString( J_FTPS_CONNECTION_STRATEGY, FTPSConnectionStrategy.IMPLICIT_SSL.getValue() ) ) );
      conn.setSFTPAuthType( SFTPAuthType.parse( json.optString( J_SFTP_AUTH_TYPE, SFTPAuthType.CLIENT.getValue() ) ) );
      conn.setPrivateKeyPath( json.optString( J_PRIVATE_KEY_PATH, "" ) );

      return conn;
   }

   /**
    * Returns the shared connection for these settings, making one when there is none yet.
    */
   public static AFTPConnection getConnection( final JSONObject json )
   {
      final String strKey = getKey( json );

      synchronized ( MAP_SHARED )
      {
         AFTPConnection conn = MAP_SHARED.get( strKey );

         if ( conn == null )
         {
            conn = fromJSON( json );
            MAP_SHARED.put( strKey, conn );
         }

         return conn;
      }
   }

   /**
    * Disconnects and forgets every shared connection.
    */
   public static void closeSharedConnections()
   {
      final List<AFTPConnection> lst;

      synchronized ( MAP_SHARED )
      {
         lst = new ArrayList<>( MAP_SHARED.values() );
         MAP_SHARED.clear();
      }

      for ( final AFTPConnection conn : lst )
      {
         conn.disconnect();
      }
   }

   private static String getKey( final JSONObject json )
   {
      // sorted, so the same settings give the same key whatever the order of the keys
      return new JSONObject( new TreeMap<>( json.toMap() ) ).toString();
   }

   /**
    * The settings as JSON, password included, under the FTP model property keys. The connection
    * becomes the shared one for these settings if there is none yet, so files made from the JSON
    * use this connection (so change no setting after this call).
    */
   public JSONObject toJSON()
   {
      final JSONObject json = new JSONObject();

      json.put( J_CONNECTION_TYPE, getConnectionType().getValue() );
      json.put( J_SERVER_ADDRESS, getServerAddress() );
      json.put( J_SERVER_PORT, String.valueOf( getServerPort() ) );
      json.put( J_USER, getUser() );
      json.put( J_PASSWORD, getPassword() );
      json.put( J_ENCODING, getEncoding() );
      json.put( J_PASSIVE, String.valueOf( isPassive() ) );
      json.put( J_TRANSFER_TYPE, getTransferType().getValue() );
      json.put( J_FTPS_CONNECTION_STRATEGY, getFTPSConnectionStrategy().getValue() );
      json.put( J_SFTP_AUTH_TYPE, getSFTPAuthType().getValue() );
      json.put( J_PRIVATE_KEY_PATH, getPrivateKeyPath() );

      synchronized ( MAP_SHARED )
      {
         MAP_SHARED.putIfAbsent( getKey( json ), this );
      }

      return json;
   }

   // ---- settings

   public FTPConnectionType getConnectionType()
   {
      return mtype;
   }

   public String getEncoding()
   {
      return mstrEncoding;
   }

   public FTPSConnectionStrategy getFTPSConnectionStrategy()
   {
      return mstrategy;
   }

   public String getPassword()
   {
      return mstrPassword;
   }

   public String getPrivateKeyPath()
   {
      return mstrPrivateKeyPath;
   }

   public String getServerAddress()
   {
      return mstrServerAddress;
   }

   public int getServerPort()
   {
      return miServerPort;
   }

   public SFTPAuthType getSFTPAuthType()
   {
      return msftpAuthType;
   }

   public FTPTransferType getTransferType()
   {
      return mtransferType;
   }

   public String getUser()
   {
      return mstrUser;
   }

   public boolean isPassive()
   {
      return mfPassive;
   }

   public void setEncoding( final String strEncoding )
   {
      mstrEncoding = strEncoding == null || strEncoding.trim().isEmpty() ? "UTF-8" : strEncoding.trim();
   }

   public void setFTPSConnectionStrategy( final FTPSConnectionStrategy strategy )
   {
      mstrategy = strategy == null ? FTPSConnectionStrategy.IMPLICIT_SSL : strategy;
   }

   public void setPassive( final boolean fPassive )
   {
      mfPassive = fPassive;
   }

   public void setPrivateKeyPath( final String strPath )
   {
      mstrPrivateKeyPath = strPath == null ? "" : strPath;
   }

   public void setSFTPAuthType( final SFTPAuthType type )
   {
      msftpAuthType = type == null ? SFTPAuthType.CLIENT : type;
   }

   public void setTransferType( final FTPTransferType type )
   {
      mtransferType = type == null ? FTPTransferType.AUTO : type;
   }

   @Override
   public String toString()
   {
      return getConnectionType().getValue() + "://" + getUser() + "@" + getServerAddress() + ":" + getServerPort();
   }

   // ---- connection

   /**
    * Connects and logs in, unless connected already.
    * 
    * @throws IOException if the server cannot be reached or refuses the login
    */
   public synchronized void connect() throws IOException
   {
      if ( !isConnected() )
      {
         connectImpl();
      }
   }

   /**
    * Logs out and closes the connection; errors are ignored.
    */
   public synchronized void disconnect()
   {
      disconnectImpl();
   }

   public abstract boolean isConnected();

   protected abstract void connectImpl() throws IOException;

   protected abstract void disconnectImpl();

   /**
    * @return true if the connection is still usable (it may ask the server)
    */
   protected abstract boolean isAlive();

   /**
    * A call on the connection.
    */
   protected interface Call<T>
   {
      T call() throws IOException, ParseException;
   }

   /**
    * Runs a call, connecting first. When the call fails because the connection was lost, it
    * connects again and repeats the call once.
    */
   protected synchronized <T> T execute( final Call<T> call ) throws IOException, ParseException
   {
      final boolean fWasConnected = isConnected();

      connect();

      try
      {
         return call.call();
      }
      catch ( final IOException e )
      {
         if ( !fWasConnected || isAlive() )
         {
            throw e;
         }
      }

      disconnectImpl();
      connectImpl();

      return call.call();
   }

   private <T> T executeIO( final Call<T> call ) throws IOException
   {
      try
      {
         return execute( call );
      }
      catch ( final ParseException e )
      {
         throw new IOException( e.getMessage(), e );
      }
   }

   /**
    * A new, unshared and unconnected connection with the same settings.
    */
   protected AFTPConnection copy()
   {
      final AFTPConnection conn = create( getConnectionType(), getServerAddress(), getServerPort(), getUser(), getPassword() );

      conn.setEncoding( getEncoding() );
      conn.setPassive( isPassive() );
      conn.setTransferType( getTransferType() );
      conn.setFTPSConnectionStrategy( getFTPSConnectionStrategy() );
      conn.setSFTPAuthType( getSFTPAuthType() );
      conn.setPrivateKeyPath( getPrivateKeyPath() );

      return conn;
   }

   // ---- operations

   /**
    * Lists a folder. The result may hold the "." and ".." entries.
    * 
    * @param strPath the folder path
    * @return the entries, each an {@link LFtpFile} using this connection
    * @throws IOException if the folder cannot be listed
    * @throws ParseException if the listing cannot be read
    */
   public List<LFtpFile> list( final String strPath ) throws IOException, ParseException
   {
      return execute( () -> listImpl( strPath ) );
   }

   /**
    * @return the names in a folder, without "." and ".."
    */
   public String[] listNames( final String strPath ) throws IOException
   {
      final List<String> lst = new ArrayList<>();

      for ( final LFtpFile file : executeIO( () -> listImpl( strPath ) ) )
      {
         if ( !".".equals( file.getFileName() ) && !"..".equals( file.getFileName() ) )
         {
            lst.add( file.getFileName() );
         }
      }

      return lst.toArray( new String[0] );
   }

   /**
    * Reads the attributes of a file or folder.
    * 
    * @return a file holding the attributes, or null if there is nothing at the path
    */
   public LFtpFile stat( final String strPath ) throws IOException
   {
      return executeIO( () -> statImpl( strPath ) );
   }

   public boolean delete( final String strPath, final boolean fDirectory ) throws IOException
   {
      return executeIO( () -> deleteImpl( strPath, fDirectory ) );
   }

   public boolean rename( final String strFrom, final String strTo ) throws IOException
   {
      return executeIO( () -> renameImpl( strFrom, strTo ) );
   }

   /**
    * Makes one folder (its parent must exist).
    */
   public boolean makeDirectory( final String strPath ) throws IOException
   {
      return executeIO( () -> makeDirectoryImpl( strPath ) );
   }

   /**
    * Sets the modification time (the server keeps whole seconds).
    */
   public boolean setModificationTime( final String strPath, final long lTime ) throws IOException
   {
      return executeIO( () -> setModificationTimeImpl( strPath, lTime ) );
   }

   /**
    * Opens the content of a remote file on a connection of its own, which closing the stream ends.
    */
   public InputStream retrieveFileStream( final String strPath ) throws IOException
   {
      final AFTPConnection conn = copy();

      conn.connect();
      try
      {
         return conn.retrieveFileStreamImpl( strPath );
      }
      catch ( final IOException | RuntimeException e )
      {
         conn.disconnect();
         throw e;
      }
   }

   /**
    * Opens a remote file for writing on a connection of its own, which closing the stream ends.
    * 
    * @param fAppend true to add to the end of an existing file
    */
   public OutputStream storeFileStream( final String strPath, final boolean fAppend ) throws IOException
   {
      final AFTPConnection conn = copy();

      conn.connect();
      try
      {
         return conn.storeFileStreamImpl( strPath, fAppend );
      }
      catch ( final IOException | RuntimeException e )
      {
         conn.disconnect();
         throw e;
      }
   }

   /**
    * Downloads a remote file into a local file.
    */
   public void retrieveFile( final String strPath, final File fileLocal ) throws IOException
   {
      try ( InputStream input = retrieveFileStream( strPath ); OutputStream output = new FileOutputStream( fileLocal ) )
      {
         input.transferTo( output );
      }
   }

   protected abstract List<LFtpFile> listImpl( String strPath ) throws IOException, ParseException;

   protected abstract LFtpFile statImpl( String strPath ) throws IOException;

   protected abstract boolean deleteImpl( String strPath, boolean fDirectory ) throws IOException;

   protected abstract boolean renameImpl( String strFrom, String strTo ) throws IOException;

   protected abstract boolean makeDirectoryImpl( String strPath ) throws IOException;

   protected abstract boolean setModificationTimeImpl( String strPath, long lTime ) throws IOException;

   /**
    * Called on a connected unshared connection; closing the stream must end the connection.
    */
   protected abstract InputStream retrieveFileStreamImpl( String strPath ) throws IOException;

   /**
    * Called on a connected unshared connection; closing the stream must end the connection.
    */
   protected abstract OutputStream storeFileStreamImpl( String strPath, boolean fAppend ) throws IOException;

   /**
    * Joins a folder path and a name with one '/'.
    */
   protected static String join( final String strFolder, final String strName )
   {
      if ( strFolder == null || strFolder.isEmpty() )
      {
         return strName;
      }

      return strFolder.endsWith( "/" ) ? strFolder + strName : strFolder + "/" + strName;
   }
}
