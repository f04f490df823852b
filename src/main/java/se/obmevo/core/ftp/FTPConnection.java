/*
 * Carries out the server operations of a connection over plain FTP or FTPS through a Commons Net
 * client. connectImpl builds and logs in one client, held in mclient, and every later list, stat,
 * delete, rename, folder, time and stream call runs on it. toFile turns each listing entry into an
 * LFtpFile, fixing its size, time and permissions. Each read or write first picks ASCII or binary
 * mode for its file, and completeTransfer finishes a stream transfer. mfMLST, set at connect,
 * decides whether listings and stat use MLSD/MLST or LIST.
 */
package se.obmevo.core.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONObject;

/**
 * FTP and FTPS (implicit or explicit) connection, handing on to Commons Net.
 */
public class FTPConnection extends AFTPConnection
{

   /** Extensions sent as ASCII when the transfer type is {@link FTPTransferType#AUTO}. */
   private static final String[] RGSTR_ASCII_EXTENSIONS = { "txt", "csv", "tsv", "xml", "htm", "html", "json", "log", "ini", "cfg", "properties", "sql", "md" };

   /**
    * The logged-in client. It is null until connectImpl succeeds and again after disconnectImpl,
    * which is why isConnected checks it first.
    */
   private FTPClient mclient;
   /**
    * Whether the server's FEAT reply at connect named MLST. It makes listImpl and statImpl use
    * MLSD/MLST instead of LIST.
    */
   private boolean mfMLST;

   FTPConnection( final JSONObject json )
   {
      super( json );
   }

   @Override
   protected boolean isConnected()
   {
      return mclient != null && mclient.isConnected();
   }

   @Override
   protected void connectImpl() throws IOException
   {
      final FTPClient client;

      // The strategy picks the client: implicit FTPS is secured from the first byte, while
      // explicit upgrades a plain connection with AUTH using the strategy's protocol.
      if ( mtype == FTPConnectionType.FTPS )
      {
         if ( mstrategy.isImplicit() )
         {
            client = new FTPSClient( true );
         }
         else
         {
            // explicit: AUTH SSL or AUTH TLS after connecting on the plain port
            client = new FTPSClient( mstrategy.getSecurityProtocol(), false );
         }
      }
      else
      {
         client = new FTPClient();
      }

      // Encoding and timeouts are set before connect, so the connect itself and every later reply
      // and data transfer use them; the data timeout takes TIMEOUT as milliseconds.
      client.setControlEncoding( mstrEncoding );
      client.setConnectTimeout( TIMEOUT );
      client.setDefaultTimeout( TIMEOUT );
      client.setDataTimeout( Duration.ofMillis( TIMEOUT ) );
      // Makes LIST ask for hidden entries (LIST -a), which the second pass in listImpl relies on.
      client.setListHiddenFiles( true );

      try
      {
         client.connect( mstrServerAddress, miServerPort );

         // A socket that connects can still get a refusal greeting, so the reply code is checked
         // before login.
         if ( !FTPReply.isPositiveCompletion( client.getReplyCode() ) )
         {
            throw new IOException( "FTP server " + this + " refused the connection: " + client.getReplyString() );
         }

         if ( !client.login( mstrUser, mstrPassword ) )
         {
            throw new IOException( "FTP login failed on " + this + ": " + client.getReplyString() );
         }

         // PBSZ must be sent before PROT, and here both follow a successful login.
         if ( client instanceof FTPSClient )
         {
            // protect the data channel too
            ( (FTPSClient) client ).execPBSZ( 0 );
            ( (FTPSClient) client ).execPROT( "P" );
         }

         if ( mfPassive )
         {
            client.enterLocalPassiveMode();
         }
         else
         {
            client.enterLocalActiveMode();
         }

         // Binary is only the starting type; setFileType sets the type again before each transfer.
         client.setFileType( FTP.BINARY_FILE_TYPE );
         mfMLST = client.hasFeature( "MLST" );
      }
      catch ( final IOException | RuntimeException e )
      {
         // A failed connect closes the half-made client, and mclient is never assigned, so no
         // client is left behind.
         disconnect( client );
         throw e;
      }

      mclient = client;
   }

   @Override
   protected void disconnectImpl()
   {
      disconnect( mclient );
      mclient = null;
   }

   /**
    * logout and disconnect are tried separately so the socket is closed even when QUIT fails;
    * their errors are dropped because the connection is being given up.
    */
   private static void disconnect( final FTPClient client )
   {
      if ( client != null && client.isConnected() )
      {
         try
         {
            client.logout();
         }
         catch ( final IOException e )
         {
            // ignore
         }

         try
         {
            client.disconnect();
         }
         catch ( final IOException e )
         {
            // ignore
         }
      }
   }

   @Override
   protected boolean isAlive()
   {
      try
      {
         // A NOOP round trip: false if there is no client, the server answers negatively, or the
         // socket fails.
         return isConnected() && mclient.sendNoOp();
      }
      catch ( final IOException e )
      {
         return false;
      }
   }

   /**
    * Reads the last reply of mclient, so it must be called right after the command that failed.
    */
   private IOException replyException( final String strWhat, final String strPath )
   {
      return new IOException( "Could not " + strWhat + " " + strPath + ": " + mclient.getReplyString() );
   }

   @Override
   protected List<LFtpFile> listImpl( final String strPath ) throws IOException
   {
      final FTPFile[] rgfile = mfMLST ? mclient.mlistDir( strPath ) : mclient.listFiles( strPath );
      final List<LFtpFile> lst = new ArrayList<>();
      final Set<String> setName = new HashSet<>();

      // The listing call itself does not throw on a negative reply, so the reply code is checked
      // afterwards.
      if ( !FTPReply.isPositiveCompletion( mclient.getReplyCode() ) )
      {
         throw replyException( "list", strPath );
      }

      for ( final FTPFile file : rgfile )
      {
         if ( file != null )
         {
            setName.add( file.getName() );
            lst.add( toFile( join( strPath, file.getName() ), file ) );
         }
      }

      if ( mfMLST )
      {
         // Some servers leave hidden entries out of MLSD; LIST -a shows them, and MLST tells their
         // exact facts.
         for ( final FTPFile file : mclient.listFiles( strPath ) )
         {
            // setName.add is false for a name MLSD already gave, so only new names pass. For
            // example, MLSD a, b and LIST -a ., .., .hidden, a adds only .hidden, with its facts
            // from MLST, or from the LIST entry when MLST returns none.
            if ( file != null && setName.add( file.getName() ) && !".".equals( file.getName() ) && !"..".equals( file.getName() ) )
            {
               final FTPFile fileFacts = mclient.mlistFile( join( strPath, file.getName() ) );

               lst.add( toFile( join( strPath, file.getName() ), fileFacts == null ? file : fileFacts ) );
            }
         }
      }

      return lst;
   }

   @Override
   protected LFtpFile statImpl( final String strPath ) throws IOException
   {
      if ( mfMLST )
      {
         // The server answers for this one path, and null means it has no such entry.
         final FTPFile file = mclient.mlistFile( strPath );

         return file == null ? null : toFile( strPath, file );
      }

      // without MLST: find the entry in the listing of the parent
      final String strParent = LFtpFile.getParentPath( strPath );
      final String strName = LFtpFile.getName( strPath );

      if ( strParent == null )
      {
         // The root has no parent to list, so it is returned as an existing folder with size and
         // time 0 and all rights.
         return new LFtpFile( this, strPath, true, 0, 0, true, true, true );
      }

      // An empty parent, as for the relative path "a", lists the current folder "."; for example
      // "/x/y" lists "/x" and looks for "y".
      for ( final FTPFile file : mclient.listFiles( strParent.isEmpty() ? "." : strParent ) )
      {
         if ( file != null && strName.equals( file.getName() ) )
         {
            return toFile( strPath, file );
         }
      }

      return null;
   }

   private LFtpFile toFile( final String strPath, final FTPFile file )
   {
      // All nine user, group and world bits are scanned only to tell whether the server reports
      // permissions at all; when it does, only the user bits count.
      boolean fAnyPermission = false;

      for ( final int iAccess : new int[] { FTPFile.USER_ACCESS, FTPFile.GROUP_ACCESS, FTPFile.WORLD_ACCESS } )
      {
         for ( final int iPermission : new int[] { FTPFile.READ_PERMISSION, FTPFile.WRITE_PERMISSION, FTPFile.EXECUTE_PERMISSION } )
         {
            fAnyPermission |= file.hasPermission( iAccess, iPermission );
         }
      }

      // a server that tells no permissions is taken to allow everything
      return new LFtpFile( this, strPath, file.isDirectory(), file.getSize() < 0 ? 0 : file.getSize(), file.getTimestamp() == null ? 0 : file.getTimestamp().getTimeInMillis(),
            !fAnyPermission || file.hasPermission( FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION ), !fAnyPermission || file.hasPermission( FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION ),
            !fAnyPermission || file.hasPermission( FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION ) );
   }

   @Override
   protected boolean deleteImpl( final String strPath, final boolean fDirectory ) throws IOException
   {
      // The caller says whether the path is a folder, because RMD and DELE are separate commands
      // and the wrong one fails and returns false.
      return fDirectory ? mclient.removeDirectory( strPath ) : mclient.deleteFile( strPath );
   }

   @Override
   protected boolean renameImpl( final String strFrom, final String strTo ) throws IOException
   {
      return mclient.rename( strFrom, strTo );
   }

   @Override
   protected boolean makeDirectoryImpl( final String strPath ) throws IOException
   {
      return mclient.makeDirectory( strPath );
   }

   @Override
   protected boolean setModificationTimeImpl( final String strPath, final long lTime ) throws IOException
   {
      // A new formatter is made on each call, fixed to UTC and the root locale; for example lTime
      // 1000 gives "19700101000001", with the milliseconds dropped.
      final SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHHmmss", Locale.ROOT );

      format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

      return mclient.setModificationTime( strPath, format.format( new Date( lTime ) ) );
   }

   private void setFileType( final String strPath ) throws IOException
   {
      // ASCII and BINARY apply as set. AUTO picks ASCII when the lower-cased name ends with a dot
      // plus one of RGSTR_ASCII_EXTENSIONS: "Report.CSV" is ASCII, while a file named "csv" with
      // no dot is binary.
      boolean fAscii = mtransferType == FTPTransferType.ASCII;

      if ( mtransferType == FTPTransferType.AUTO )
      {
         final String strName = LFtpFile.getName( strPath ).toLowerCase( Locale.ROOT );

         for ( final String strExtension : RGSTR_ASCII_EXTENSIONS )
         {
            fAscii |= strName.endsWith( "." + strExtension );
         }
      }

      mclient.setFileType( fAscii ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE );
   }

   @Override
   protected InputStream retrieveFileStreamImpl( final String strPath ) throws IOException
   {
      setFileType( strPath );

      final InputStream input = mclient.retrieveFileStream( strPath );

      // Commons Net returns null when the server refuses the transfer, and the reply string then
      // tells why.
      if ( input == null )
      {
         throw replyException( "read", strPath );
      }

      return input;
   }

   @Override
   protected OutputStream storeFileStreamImpl( final String strPath, final boolean fAppend ) throws IOException
   {
      setFileType( strPath );

      // fAppend picks APPE over STOR; the data is written to the returned stream.
      final OutputStream output = fAppend ? mclient.appendFileStream( strPath ) : mclient.storeFileStream( strPath );

      if ( output == null )
      {
         throw replyException( "write", strPath );
      }

      return output;
   }

   @Override
   protected boolean completeTransfer() throws IOException
   {
      // Reads the server's final reply to a stream transfer. It must come after the stream from
      // retrieveFileStreamImpl or storeFileStreamImpl is closed and before any other command on
      // mclient.
      return mclient.completePendingCommand();
   }
}
