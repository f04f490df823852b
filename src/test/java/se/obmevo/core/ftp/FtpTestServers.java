package se.obmevo.core.ftp;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.DirectoryHandle;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.json.JSONObject;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

/**
 * Real FTP/FTPS (Apache FtpServer) and SFTP (Apache MINA SSHD) servers for the tests, on 127.0.0.1
 * and a free port, serving a folder. User {@link #USER}, password {@link #PASSWORD}; a folder named
 * {@link #LOCKED} can be seen but not listed.
 */
public final class FtpTestServers
{

   public static final String USER = "tester";
   public static final String PASSWORD = "secret";
   public static final String LOCKED = "locked";

   private FtpTestServers()
   {
   }

   /**
    * Starts FTP, FTPS (implicit and explicit) and SFTP servers by hand, serving the folder given as
    * the first argument (or a new temp folder), and stops them on Enter.
    */
   public static void main( final String[] rgstrArg ) throws Exception
   {
      final Path home = rgstrArg.length > 0 ? Path.of( rgstrArg[0] ) : java.nio.file.Files.createTempDirectory( "ftp-home" );
      // One key folder serves all servers, so the FTPS key store made by the first FTPS start is
      // reused by the second.
      final Path keys = java.nio.file.Files.createTempDirectory( "ftp-keys" );

      // try-with-resources stops the started servers in reverse order once Enter is read, or when
      // a later start throws.
      try ( Running ftp = startFtp( home, null, keys ); Running ftpsImplicit = startFtp( home, FTPSConnectionStrategy.IMPLICIT_SSL, keys );
            Running ftpsExplicit = startFtp( home, FTPSConnectionStrategy.EXPLICIT_TLS, keys ); Running sftp = startSftp( home, keys, null ) )
      {
         System.out.println( "Serving " + home + " on 127.0.0.1 as " + USER + "/" + PASSWORD + ": FTP " + ftp.getPort() + ", FTPS implicit " + ftpsImplicit.getPort()
               + ", FTPS explicit " + ftpsExplicit.getPort() + ", SFTP " + sftp.getPort() + ". Enter stops." );
         System.in.read();
      }
   }

   /**
    * A started server; closing stops it.
    */
   public static final class Running implements AutoCloseable
   {
      private final int miPort;
      private final FTPConnectionType mtype;
      private final AutoCloseable mstop;

      Running( final FTPConnectionType type, final int iPort, final AutoCloseable stop )
      {
         mtype = type;
         miPort = iPort;
         mstop = stop;
      }

      public int getPort()
      {
         return miPort;
      }

      /**
       * @return an unconnected connection to this server with the right user and password
       */
      public AFTPConnection connection()
      {
         // Always uses PASSWORD; the static connection method takes another password to test a
         // failed login.
         return FtpTestServers.connection( mtype, miPort, PASSWORD );
      }

      @Override
      public void close() throws Exception
      {
         mstop.close();
      }
   }

   /**
    * @return an unconnected connection to 127.0.0.1 as {@link #USER}
    */
   public static AFTPConnection connection( final FTPConnectionType type, final int iPort, final String strPassword )
   {
      // The port goes in as a string, and "pw-account" carries the password.
      return AFTPConnection.fromJSON( new JSONObject().put( "connectionType", type.getValue() ).put( "serverAddress", "127.0.0.1" ).put( "serverPort", String.valueOf( iPort ) )
            .put( "account", USER ).put( "pw-account", strPassword ) );
   }

   /**
    * Starts an FTP server, or an FTPS one with implicit or explicit security.
    * 
    * @param home          the folder served
    * @param strategy      null for plain FTP
    * @param folderKeyStore where to make the server's key store (FTPS only)
    */
   public static Running startFtp( final Path home, final FTPSConnectionStrategy strategy, final Path folderKeyStore ) throws Exception
   {
      // Defaults: connections idle for 300 seconds are closed, and MLST/MLSD are supported.
      return startFtp( home, strategy, folderKeyStore, 300, true );
   }

   /**
    * As {@link #startFtp(Path, FTPSConnectionStrategy, Path)}, closing connections idle for the given
    * number of seconds, and with or without MLST/MLSD (as servers that only know LIST).
    */
   public static Running startFtp( final Path home, final FTPSConnectionStrategy strategy, final Path folderKeyStore, final int iIdleSeconds, final boolean fMLST )
         throws Exception
   {
      final FtpServerFactory serverFactory = new FtpServerFactory();
      final ListenerFactory listenerFactory = new ListenerFactory();
      final BaseUser user = new BaseUser();

      listenerFactory.setServerAddress( "127.0.0.1" );
      // Port 0 lets the system pick a free port; the bound port is read back after start.
      listenerFactory.setPort( 0 );
      listenerFactory.setIdleTimeout( iIdleSeconds );

      if ( strategy != null )
      {
         final SslConfigurationFactory ssl = new SslConfigurationFactory();
         final File fileKeyStore = folderKeyStore.resolve( "ftpserver.p12" ).toFile();

         // An existing key store is reused, so keytool runs only once per key folder.
         if ( !fileKeyStore.exists() )
         {
            final Process process = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair", "-alias", "ftpserver", "-keyalg", "RSA", "-keysize", "2048",
                  "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", fileKeyStore.getPath(), "-storepass", "password", "-keypass", "password" )
                        .redirectErrorStream( true ).start();

            // The output is drained first so keytool cannot block on a full pipe before waitFor
            // returns.
            process.getInputStream().readAllBytes();
            if ( process.waitFor() != 0 )
            {
               throw new IOException( "keytool failed" );
            }
         }

         ssl.setKeystoreFile( fileKeyStore );
         ssl.setKeystoreType( "PKCS12" );
         ssl.setKeystorePassword( "password" );
         ssl.setKeyPassword( "password" );
         listenerFactory.setSslConfiguration( ssl.createSslConfiguration() );
         // Implicit mode starts TLS on connect; explicit mode starts plain and upgrades when the
         // client asks.
         listenerFactory.setImplicitSsl( strategy.isImplicit() );
      }

      serverFactory.addListener( "default", listenerFactory.createListener() );

      user.setName( USER );
      user.setPassword( PASSWORD );
      user.setHomeDirectory( home.toString() );
      user.setAuthorities( List.of( new WritePermission() ) );
      serverFactory.getUserManager().save( user );

      // the locked folder: its listing is refused
      serverFactory.getFtplets().put( "locked", new DefaultFtplet()
      {
         @Override
         public FtpletResult beforeCommand( final FtpSession session, final FtpRequest request ) throws FtpException, IOException
         {
            final String strCommand = request.getCommand().toUpperCase();
            final String strArgument = request.getArgument() == null ? "" : request.getArgument().trim();

            // Without MLST, FEAT, MLST and MLSD get 502, so the server acts like one that only
            // knows LIST; SKIP keeps the server from running the command.
            if ( !fMLST && Set.of( "FEAT", "MLST", "MLSD" ).contains( strCommand ) )
            {
               session.write( new DefaultFtpReply( 502, "Command not implemented." ) );
               return FtpletResult.SKIP;
            }

            // Matches the folder given as the bare name or as the last path segment; a path below
            // it, such as "locked/sub", is not caught.
            if ( Set.of( "LIST", "MLSD", "NLST" ).contains( strCommand ) && ( strArgument.endsWith( "/" + LOCKED ) || strArgument.equals( LOCKED ) ) )
            {
               session.write( new DefaultFtpReply( 550, "Permission denied." ) );
               return FtpletResult.SKIP;
            }

            // DEFAULT lets the server run every other command as usual.
            return FtpletResult.DEFAULT;
         }
      } );

      final FtpServer server = serverFactory.createServer();

      server.start();

      // The cast to DefaultFtpServer is what allows reading the port the "default" listener really
      // bound.
      return new Running( strategy == null ? FTPConnectionType.FTP : FTPConnectionType.FTPS, ( ( org.apache.ftpserver.impl.DefaultFtpServer ) server ).getListener( "default" ).getPort(),
            server::stop );
   }

   /**
    * Starts an SFTP server taking the password, and the key whose public half is in
    * <code>authorized</code> if given.
    */
   public static Running startSftp( final Path home, final Path folderKeys, final Path authorized ) throws Exception
   {
      final SshServer server = SshServer.setUpDefaultServer();

      server.setHost( "127.0.0.1" );
      server.setPort( 0 );
      // The host key is kept in hostkey.ser in the key folder, so servers started with the same
      // folder share it.
      server.setKeyPairProvider( new SimpleGeneratorHostKeyProvider( folderKeys.resolve( "hostkey.ser" ) ) );
      // Password login is accepted only for USER with PASSWORD.
      server.setPasswordAuthenticator( ( strUser, strPassword, session ) -> USER.equals( strUser ) && PASSWORD.equals( strPassword ) );
      if ( authorized != null )
      {
         // With an authorized_keys file, login by a listed key is accepted as well.
         server.setPublickeyAuthenticator( new AuthorizedKeysAuthenticator( authorized ) );
      }
      // Clients see the home folder as the root of the file system.
      server.setFileSystemFactory( new VirtualFileSystemFactory( home ) );
      server.setSubsystemFactories( List.of( new SftpSubsystemFactory.Builder().withFileSystemAccessor( new SftpFileSystemAccessor()
      {
         @Override
         public DirectoryStream<Path> openDirectory( final SftpSubsystemProxy subsystem, final DirectoryHandle dirHandle, final Path dir, final String strHandle,
               final LinkOption... rgoption ) throws IOException
         {
            // Refuses to open any directory whose last name is LOCKED, at any depth, so listing it
            // fails with access denied.
            if ( LOCKED.equals( String.valueOf( dir.getFileName() ) ) )
            {
               throw new AccessDeniedException( dir.toString() );
            }

            return SftpFileSystemAccessor.super.openDirectory( subsystem, dirHandle, dir, strHandle, rgoption );
         }
      } ).build() ) );
      server.start();

      return new Running( FTPConnectionType.SFTP, server.getPort(), server::stop );
   }

   /**
    * Makes a key pair: the private key in <code>id_rsa</code>, the public one in
    * <code>authorized_keys</code>.
    * 
    * @return the authorized_keys file
    */
   public static Path makeKeyPair( final Path folder ) throws Exception
   {
      // JSch generates a 2048-bit RSA pair.
      final KeyPair pair = KeyPair.genKeyPair( new JSch(), KeyPair.RSA, 2048 );
      final Path authorized = folder.resolve( "authorized_keys" );

      pair.writePrivateKey( folder.resolve( "id_rsa" ).toString() );
      // The public key is written in authorized_keys form with the comment "test", ready to pass
      // to startSftp as authorized.
      pair.writePublicKey( authorized.toString(), "test" );
      pair.dispose();

      return authorized;
   }
}
