package se.obmevo.core.ftp;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

/**
 * SFTP connection, handing on to JSch. Logs in with user and password ({@link SFTPAuthType#CLIENT})
 * or with a private key file ({@link SFTPAuthType#PUBLIC_KEY}; the password, if any, is taken as
 * its passphrase). The server's host key is not checked.
 */
public class SFTPConnection extends AFTPConnection
{

   private transient Session msession;
   private transient ChannelSftp mchannel;

   protected SFTPConnection()
   {
      super( FTPConnectionType.SFTP );
   }

   @Override
   public boolean isConnected()
   {
      return msession != null && msession.isConnected() && mchannel != null && mchannel.isConnected();
   }

   @Override
   protected void connectImpl() throws IOException
   {
      final JSch jsch = new JSch();
      Session session = null;

      try
      {
         if ( getSFTPAuthType() == SFTPAuthType.PUBLIC_KEY )
         {
            jsch.addIdentity( getPrivateKeyPath(), getPassword().isEmpty() ? null : getPassword().getBytes( "UTF-8" ) );
         }

         session = jsch.getSession( getUser(), getServerAddress(), getServerPort() );
         session.setConfig( "StrictHostKeyChecking", "no" );

         if ( getSFTPAuthType() == SFTPAuthType.PUBLIC_KEY )
         {
            session.setConfig( "PreferredAuthentications", "publickey" );
         }
         else
         {
            session.setConfig( "PreferredAuthentications", "password,keyboard-interactive" );
            session.setPassword( getPassword() );
            session.setUserInfo( new PasswordUserInfo( getPassword() ) );
         }

         session.setTimeout( TIMEOUT );
         session.connect( TIMEOUT );

         final ChannelSftp channel = (ChannelSftp) session.openChannel( "sftp" );

         channel.connect( TIMEOUT );
         channel.setFilenameEncoding( Charset.forName( getEncoding() ) );

         msession = session;
         mchannel = channel;
      }
      catch ( final JSchException | RuntimeException e )
      {
         if ( session != null )
         {
            session.disconnect();
         }

         throw new IOException( "SFTP connection to " + getServerAddress() + ":" + getServerPort() + " as " + getUser() + " failed: " + e.getMessage(), e );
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
      return isConnected() && !mchannel.isClosed();
   }

   /**
    * JSch reads '*' and '?' in remote paths as wildcards; a backslash makes them (and itself) plain.
    */
   private static String quote( final String strPath )
   {
      return strPath.replace( "\\", "\\\\" ).replace( "*", "\\*" ).replace( "?", "\\?" );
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
         for ( final Object obj : mchannel.ls( quote( strPath ) ) )
         {
            final ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) obj;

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
         return toFile( strPath, mchannel.stat( quote( strPath ) ) );
      }
      catch ( final SftpException e )
      {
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

      return new LFtpFile( this, strPath, attrs.isDir(), attrs.getSize(), attrs.getMTime() * 1000L, !fKnown || ( iPermissions & 0400 ) != 0, !fKnown || ( iPermissions & 0200 ) != 0,
            !fKnown || ( iPermissions & 0100 ) != 0 );
   }

   @Override
   protected boolean deleteImpl( final String strPath, final boolean fDirectory ) throws IOException
   {
      try
      {
         if ( fDirectory )
         {
            mchannel.rmdir( quote( strPath ) );
         }
         else
         {
            mchannel.rm( quote( strPath ) );
         }

         return true;
      }
      catch ( final SftpException e )
      {
         return false;
      }
   }

   @Override
   protected boolean renameImpl( final String strFrom, final String strTo ) throws IOException
   {
      try
      {
         mchannel.rename( quote( strFrom ), quote( strTo ) );

         return true;
      }
      catch ( final SftpException e )
      {
         return false;
      }
   }

   @Override
   protected boolean makeDirectoryImpl( final String strPath ) throws IOException
   {
      try
      {
         mchannel.mkdir( strPath );

         return true;
      }
      catch ( final SftpException e )
      {
         return false;
      }
   }

   @Override
   protected boolean setModificationTimeImpl( final String strPath, final long lTime ) throws IOException
   {
      try
      {
         mchannel.setMtime( quote( strPath ), (int) ( lTime / 1000L ) );

         return true;
      }
      catch ( final SftpException e )
      {
         return false;
      }
   }

   @Override
   protected InputStream retrieveFileStreamImpl( final String strPath ) throws IOException
   {
      try
      {
         return new FilterInputStream( mchannel.get( quote( strPath ) ) )
         {
            @Override
            public void close() throws IOException
            {
               try
               {
                  super.close();
               }
               finally
               {
                  disconnect();
               }
            }
         };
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
         return new FilterOutputStream( mchannel.put( quote( strPath ), fAppend ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE ) )
         {
            @Override
            public void write( final byte[] rgb, final int iOffset, final int iLength ) throws IOException
            {
               out.write( rgb, iOffset, iLength );
            }

            @Override
            public void close() throws IOException
            {
               try
               {
                  super.close();
               }
               finally
               {
                  disconnect();
               }
            }
         };
      }
      catch ( final SftpException e )
      {
         throw toIOException( "write", strPath, e );
      }
   }

   /**
    * Answers a keyboard-interactive password prompt with the password.
    */
   private static class PasswordUserInfo implements UserInfo, UIKeyboardInteractive
   {

      private final String mstrPassword;

      PasswordUserInfo( final String strPassword )
      {
         mstrPassword = strPassword;
      }

      @Override
      public String getPassphrase()
      {
         return null;
      }

      @Override
      public String getPassword()
      {
         return mstrPassword;
      }

      @Override
      public String[] promptKeyboardInteractive( final String strDestination, final String strName, final String strInstruction, final String[] rgstrPrompt, final boolean[] rgfEcho )
      {
         final String[] rgstr = new String[rgstrPrompt.length];

         java.util.Arrays.fill( rgstr, mstrPassword );

         return rgstr;
      }

      @Override
      public boolean promptPassphrase( final String strMessage )
      {
         return false;
      }

      @Override
      public boolean promptPassword( final String strMessage )
      {
         return true;
      }

      @Override
      public boolean promptYesNo( final String strMessage )
      {
         return false;
      }

      @Override
      public void showMessage( final String strMessage )
      {
      }
   }
}
