/*
 * Carries the file operations of AFTPConnection over SFTP by way of JSch. connectImpl opens a
 * session and one sftp channel and stores both in fields, and every later list, stat, change or
 * stream call runs on that channel, so a connect must come first. Read failures become an
 * IOException naming the verb and the path, while changes (delete, rename, mkdir, set time) report
 * a refusal as false. The user, password, server, port, encoding and TIMEOUT come from the base
 * class. disconnectImpl clears both fields, so isConnected stays false until the next connect.
 */
package se.obmevo.core.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

/**
 * SFTP connection, handing on to JSch. Logs in with user and password ({@link SFTPAuthType#CLIENT})
 * or with a private key file ({@link SFTPAuthType#PUBLIC_KEY}; the password, if any, is taken as
 * its passphrase). The server's host key is not checked.
 */
public class SFTPConnection extends AFTPConnection
{

   /**
    * Set together with mchannel only at the end of a successful connectImpl, and null while not
    * connected.
    */
   private Session msession;
   private ChannelSftp mchannel;

   SFTPConnection( final JSONObject json )
   {
      super( json );
   }

   @Override
   protected boolean isConnected()
   {
      // Both the session and the channel must exist and be connected, because one can drop while
      // the other stays up.
      return msession != null && msession.isConnected() && mchannel != null && mchannel.isConnected();
   }

   @Override
   protected void connectImpl() throws IOException
   {
      // A fresh JSch for each connect, so an identity added for one connect is not carried into
      // the next.
      final JSch jsch = new JSch();
      Session session = null;

      try
      {
         if ( msftpAuthType == SFTPAuthType.PUBLIC_KEY )
         {
            // An empty password means the key has no passphrase, so null is passed. Otherwise the
            // password's UTF-8 bytes unlock the key.
            jsch.addIdentity( mstrPrivateKeyPath, mstrPassword.isEmpty() ? null : mstrPassword.getBytes( "UTF-8" ) );
         }

         session = jsch.getSession( mstrUser, mstrServerAddress, miServerPort );
         session.setConfig( "StrictHostKeyChecking", "no" );

         // Only CLIENT sets a password. With PUBLIC_KEY the session logs in with the identity
         // added above.
         if ( msftpAuthType == SFTPAuthType.CLIENT )
         {
            session.setPassword( mstrPassword );
         }

         // setTimeout bounds later socket reads, and the connect argument bounds the handshake
         // itself.
         session.setTimeout( TIMEOUT );
         session.connect( TIMEOUT );

         final ChannelSftp channel = (ChannelSftp) session.openChannel( "sftp" );

         channel.connect( TIMEOUT );
         // An unknown encoding name makes Charset.forName throw an unchecked exception, which the
         // catch below turns into an IOException.
         channel.setFilenameEncoding( Charset.forName( mstrEncoding ) );

         // The fields are stored only once every step has passed, so a half-opened session is
         // never kept.
         msession = session;
         mchannel = channel;
      }
      catch ( final JSchException | RuntimeException e )
      {
         // A session that was created but failed later is not in the fields yet, so it is closed
         // here to stop it staying open.
         if ( session != null )
         {
            session.disconnect();
         }

         throw new IOException( "SFTP connection to " + this + " failed: " + e.getMessage(), e );
      }
   }

   @Override
   protected void disconnectImpl()
   {
      if ( mchannel != null )
      {
         mchannel.disconnect();
      }

      if ( msession != null )
      {
         msession.disconnect();
      }

      mchannel = null;
      msession = null;
   }

   @Override
   protected boolean isAlive()
   {
      // On top of being connected, the channel must not have been closed, for instance by the
      // server.
      return isConnected() && !mchannel.isClosed();
   }

   private static IOException toIOException( final String strWhat, final String strPath, final SftpException e )
   {
      return new IOException( "Could not " + strWhat + " " + strPath + ": " + e.getMessage(), e );
   }

   @Override
   protected List<LFtpFile> listImpl( final String strPath ) throws IOException
   {
      final List<LFtpFile> lst = new ArrayList<>();

      try
      {
         // Each entry's full path is built by join from the listed folder and the entry name, so
         // callers get usable paths and not bare names.
         for ( final ChannelSftp.LsEntry entry : mchannel.ls( strPath ) )
         {
            lst.add( toFile( join( strPath, entry.getFilename() ), entry.getAttrs() ) );
         }
      }
      catch ( final SftpException e )
      {
         throw toIOException( "list", strPath, e );
      }

      return lst;
   }

   @Override
   protected LFtpFile statImpl( final String strPath ) throws IOException
   {
      try
      {
         return toFile( strPath, mchannel.stat( strPath ) );
      }
      catch ( final SftpException e )
      {
         // A missing path is not an error: null tells the caller that nothing exists there. Any
         // other failure still throws.
         if ( e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE )
         {
            return null;
         }

         throw toIOException( "read the attributes of", strPath, e );
      }
   }

   private LFtpFile toFile( final String strPath, final SftpATTRS attrs )
   {
      final int iPermissions = attrs.getPermissions();
      // without permission flags everything is taken as allowed
      final boolean fKnown = ( attrs.getFlags() & SftpATTRS.SSH_FILEXFER_ATTR_PERMISSIONS ) != 0;

      // The bits tested are owner read (0400), owner write (0200) and owner execute (0100). For
      // example, 0644 gives read true, write true and execute false. MTime is in seconds, and the
      // 1000L multiplier makes the product a long, so milliseconds cannot overflow an int.
      return new LFtpFile( this, strPath, attrs.isDir(), attrs.getSize(), attrs.getMTime() * 1000L, !fKnown || ( iPermissions & 0400 ) != 0, !fKnown || ( iPermissions & 0200 ) != 0,
            !fKnown || ( iPermissions & 0100 ) != 0 );
   }

   /**
    * A change on the server.
    */
   private interface Change
   {
      /**
       * Lets the lambdas below throw the checked SftpException, which change then turns into a
       * boolean.
       */
      void run() throws SftpException;
   }

   /**
    * @return false if the server refused the change
    */
   private static boolean change( final Change change )
   {
      try
      {
         // The SftpException's reason is dropped, so callers only learn that the server refused.
         change.run();

         return true;
      }
      catch ( final SftpException e )
      {
         return false;
      }
   }

   @Override
   protected boolean deleteImpl( final String strPath, final boolean fDirectory )
   {
      return change( () ->
      {
         // The caller says whether the path is a folder, because SFTP uses different calls for
         // removing folders and files.
         if ( fDirectory )
         {
            mchannel.rmdir( strPath );
         }
         else
         {
            mchannel.rm( strPath );
         }
      } );
   }

   @Override
   protected boolean renameImpl( final String strFrom, final String strTo )
   {
      return change( () -> mchannel.rename( strFrom, strTo ) );
   }

   @Override
   protected boolean makeDirectoryImpl( final String strPath )
   {
      return change( () -> mchannel.mkdir( strPath ) );
   }

   @Override
   protected boolean setModificationTimeImpl( final String strPath, final long lTime )
   {
      // Milliseconds are cut down to whole seconds, so 5500 ms is sent as 5. Sub-second precision
      // is lost.
      return change( () -> mchannel.setMtime( strPath, (int) ( lTime / 1000L ) ) );
   }

   @Override
   protected InputStream retrieveFileStreamImpl( final String strPath ) throws IOException
   {
      try
      {
         return mchannel.get( strPath );
      }
      catch ( final SftpException e )
      {
         throw toIOException( "read", strPath, e );
      }
   }

   @Override
   protected OutputStream storeFileStreamImpl( final String strPath, final boolean fAppend ) throws IOException
   {
      try
      {
         // fAppend picks between adding to the end of an existing file and replacing its content.
         return mchannel.put( strPath, fAppend ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE );
      }
      catch ( final SftpException e )
      {
         throw toIOException( "write", strPath, e );
      }
   }

   @Override
   protected boolean completeTransfer()
   {
      // Always returns true: over SFTP nothing needs to be finished after a transfer stream is
      // closed.
      return true;
   }
}
