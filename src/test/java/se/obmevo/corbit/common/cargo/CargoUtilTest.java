/*
 * Drives CargoUtil and FTUtil against a local HTTP server that is started fresh for each test. The
 * server holds one user, two profiles, file and job statuses, and metadata scoped to jobs and to
 * files. The client is pointed at the server's port over plain HTTP and must log in before it can
 * change or read anything. The tests then check the effects through the server's own records of
 * jobs, files, sessions and the last query string. Files to upload are written to a temporary
 * folder that JUnit provides.
 */
package se.obmevo.corbit.common.cargo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.FileItem;
import se.obmevo.IFileItem;
import se.obmevo.cargo.system.MetadataModel;
import se.obmevo.cargo.system.Profile;
import se.obmevo.cargo.system.Status;
import se.obmevo.corbit.common.util.FTUtil;

/**
 * CargoUtil against the Cargo stand-in server.
 */
public class CargoUtilTest
{
   /**
    * A new server is started for each test, so jobs, files and sessions never carry over; stop
    * shuts it down.
    */
   private CargoStandInServer mserver;
   private CargoUtil mutil;

   /**
    * JUnit injects a new folder for each test and deletes it afterwards; the file helper writes
    * the uploads here.
    */
   @TempDir
   Path mpathTemp;

   @BeforeEach
   public void start() throws Exception
   {
      mserver = new CargoStandInServer();
      mserver.addUser( "anna", "secret" );
      mserver.addProfile( 1, "Default" );
      mserver.addProfile( 2, "Print" );
      mserver.addFileStatus( 10, "New" );
      mserver.addFileStatus( 20, "Approved" );
      mserver.addJobStatus( 100, "Open" );
      // Job metadata has id 1 and file metadata id 2, so the tests pass job values in maps keyed 1
      // and file values in maps keyed 2.
      mserver.addMetadata( 1, "Customer", MetadataModel.SCOPE_JOB );
      mserver.addMetadata( 2, "Caption", MetadataModel.SCOPE_FILE );
      // setData must follow construction so that every call reaches this server's servlet path and
      // port.
      mutil = new CargoUtil( null, null, 50 );
      mutil.setData( "http", "127.0.0.1", CargoStandInServer.SERVLET_PATH, mserver.getPort() );
   }

   @AfterEach
   public void stop()
   {
      mserver.stop();
   }

   private IFileItem file( String strName, String strContent ) throws Exception
   {
      // The content is written as UTF-8 so the bytes compared with the server's copy are exactly
      // these.
      File file = mpathTemp.resolve( strName ).toFile();
      Files.write( file.toPath(), strContent.getBytes( StandardCharsets.UTF_8 ) );
      return new FileItem( file );
   }

   /**
    * The server's reply starts with the session tag; the session must still be taken from it. The
    * logout must carry the session so that the server ends it. Neither the password nor the session
    * goes in the URL.
    */
   @Test
   public void loginWithRightAndWrongPasswordAndLogout() throws Exception
   {
      // A refused login leaves no session behind, so isLoggedIn stays false.
      assertFalse( mutil.doLogin( "anna", "wrong" ) );
      assertFalse( mutil.isLoggedIn() );

      assertTrue( mutil.doLogin( "anna", "secret" ) );
      assertTrue( mutil.isLoggedIn() );
      // This is the session value the client keeps; the server must know the same value.
      String strSession = mutil.sessionProperty();
      assertTrue( mserver.hasSession( strSession ) );
      // A non-null last query means the request carried a query string, which fails the test with
      // the given message.
      assertNull( mserver.getLastQuery(), "the password went in the URL" );

      mutil.doLogout();
      assertFalse( mutil.isLoggedIn() );
      assertFalse( mserver.hasSession( strSession ), "the server still knows the session after logout" );
      assertNull( mserver.getLastQuery(), "the session went in the URL" );
   }

   @Test
   public void cargoUserDataForRightAndWrongPassword() throws Exception
   {
      mserver.addUser( "björn", "pässword" );
      // The non-ASCII name and password check that both reach the server unchanged; the answer is
      // a map keyed by field name.
      Map<String, Object> map = FTUtil.getCargoUserData( mserver.getServletURL(), "björn", "pässword", null );
      assertEquals( "björn", map.get( "loginName" ) );
      // A refused login surfaces as an IOException with exactly this message.
      IOException e = assertThrows( IOException.class, () -> FTUtil.getCargoUserData( mserver.getServletURL(), "björn", "wrong", null ) );
      assertEquals( "Wrong user name or password", e.getMessage() );

      // An answer of a class outside the Cargo system data is not read
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try ( ObjectOutputStream output = new ObjectOutputStream( out ) )
      {
         // java.io.File is serializable but lies outside the Cargo system classes, so the reader
         // is expected to refuse it.
         output.writeObject( new File( "x" ) );
      }
      BasicHttpResponse response = new BasicHttpResponse( HttpVersion.HTTP_1_1, 200, "OK" );
      response.setEntity( new ByteArrayEntity( out.toByteArray() ) );
      // The reader wraps a hand-built 200 response and run is called on this thread; afterwards
      // getResponse holds either the object read or the exception.
      FTUtil.CargoObjectResponseReader reader = new FTUtil.CargoObjectResponseReader( response );
      reader.run();
      assertTrue( reader.getResponse() instanceof InvalidClassException, "read: " + reader.getResponse() );
   }

   @Test
   public void createJobAddAttachForceAndUpdateFiles() throws Exception
   {
      assertTrue( mutil.doLogin( "anna", "secret" ) );
      IFileItem fileA = file( "a.txt", "first file" );
      IFileItem fileB = file( "b.txt", "second file, åäö" );

      // Create a job with two files and job metadata
      int iJob = mutil.doCreateJob( 1, false, false, Map.of( 1, "ACME" ), List.of( fileA, fileB ) );
      // A positive id means the job was created; 0 means refused, as with the unknown profile
      // below.
      assertTrue( iJob > 0 );
      CargoStandInServer.Job job = mserver.getJob( iJob );
      assertEquals( 1, job.getProfileID() );
      assertEquals( 2, job.getFileCount() );
      assertEquals( Map.of( 1, "ACME" ), job.getMeta() );
      List<CargoStandInServer.StoredFile> lstFile = mserver.getFilesOfJob( iJob );
      assertEquals( List.of( "a.txt", "b.txt" ), lstFile.stream().map( f -> f.getName() ).collect( Collectors.toList() ) );
      // Comparing the bytes of the non-ASCII file checks that the upload kept its content exactly.
      assertArrayEquals( Files.readAllBytes( fileB.getLocalFile().toPath() ), lstFile.get( 1 ).getContent() );
      // An unknown profile gives no job
      assertEquals( 0, mutil.doCreateJob( 9, false, false, null, List.of() ) );

      // Add a file (multipart upload) with status, location and metadata; and a file only by location
      assertTrue( mutil.doAddFileToJob( file( "c.txt", "third" ), iJob, 20, "C:\\in\\c.txt", Map.of( 1, "ACME 2" ),
            Map.of( 2, "A caption" ) ) );
      // A null file adds an entry that has only a location; its stored content is null.
      assertTrue( mutil.doAddFileToJob( null, iJob, 10, "\\\\srv\\share\\d.pdf", null, null ) );
      // Job 9999 does not exist, so this fails, and the count stays at 4: two files from creation
      // plus c.txt and d.pdf.
      assertFalse( mutil.doAddFileToJob( fileA, 9999, -1, null, null, null ) );
      lstFile = mserver.getFilesOfJob( iJob );
      assertEquals( 4, lstFile.size() );
      CargoStandInServer.StoredFile fileC = lstFile.get( 2 );
      assertEquals( "c.txt", fileC.getName() );
      assertEquals( "third", new String( fileC.getContent(), StandardCharsets.UTF_8 ) );
      assertEquals( 20, fileC.getStatusID() );
      assertEquals( "C:/in/c.txt", fileC.getLocation() );
      assertEquals( Map.of( 2, "A caption" ), fileC.getMeta() );
      // Job metadata sent along with a file replaces the job's earlier value "ACME".
      assertEquals( Map.of( 1, "ACME 2" ), mserver.getJob( iJob ).getMeta() );
      assertEquals( "//srv/share/d.pdf", lstFile.get( 3 ).getLocation() );
      assertNull( lstFile.get( 3 ).getContent() );

      // Attach a file to a file
      assertTrue( mutil.doAttachFileToFile( "a.txt", "/attachments", "note.pdf" ) );
      // lstFile holds the server's own records, so the attachment shows without fetching again; it
      // is stored as folder plus name.
      assertEquals( List.of( "/attachments/note.pdf" ), lstFile.get( 0 ).getAttachments() );
      assertFalse( mutil.doAttachFileToFile( "missing.txt", "/attachments", "note.pdf" ) );

      // Force an update of the job and of two files
      int iA = lstFile.get( 0 ).getID(), iB = lstFile.get( 1 ).getID();
      // The file ids go as one comma-separated string; only the files named there are updated, so
      // c.txt stays at 0.
      assertTrue( mutil.doForceUpdate( "" + iJob, iA + "," + iB ) );
      assertEquals( 1, mserver.getJob( iJob ).getUpdateCount() );
      assertEquals( 1, mserver.getFile( iA ).getUpdateCount() );
      assertEquals( 1, mserver.getFile( iB ).getUpdateCount() );
      assertEquals( 0, fileC.getUpdateCount() );
      // With no job and a blank file list there is nothing to update, so the call returns false.
      assertFalse( mutil.doForceUpdate( null, " " ) );

      // Update a file by id, then by name
      assertEquals( "" + iA, mutil.doUpdateFile( "" + iA, null, 20, "D:\\out\\a.txt", Map.of( 1, "ACME 3" ), Map.of( 2, "New caption" ) ) );
      CargoStandInServer.StoredFile fileStored = mserver.getFile( iA );
      assertEquals( 20, fileStored.getStatusID() );
      assertEquals( "D:/out/a.txt", fileStored.getLocation() );
      assertEquals( Map.of( 2, "New caption" ), fileStored.getMeta() );
      assertEquals( 1, fileStored.getThumbnailCount() );
      assertEquals( Map.of( 1, "ACME 3" ), mserver.getJob( iJob ).getMeta() );
      assertEquals( "" + iB, mutil.doUpdateFile( null, "b.txt", 10, null, null, null ) );
      assertEquals( 10, mserver.getFile( iB ).getStatusID() );
      // For a name the server does not know, the test expects "1" rather than the id of a stored
      // file.
      assertEquals( "1", mutil.doUpdateFile( null, "missing.txt", 10, null, null, null ) );
   }

   /**
    * The lists arrive as serialized se.obmevo.cargo.system objects, which the deserialization
    * filter must let through.
    */
   @Test
   public void readStatusesProfilesAndMetadata() throws Exception
   {
      // Without a session nothing is fetched
      assertTrue( mutil.getProfiles().isEmpty() );

      assertTrue( mutil.doLogin( "anna", "secret" ) );
      List<Status> lstFileStatus = mutil.getFileStatuses();
      // Status.toString gives "id:name", in the order the server added the statuses.
      assertEquals( List.of( "10:New", "20:Approved" ), lstFileStatus.stream().map( Status::toString ).collect( Collectors.toList() ) );
      assertEquals( List.of( "100:Open" ), mutil.getJobStatuses().stream().map( Status::toString ).collect( Collectors.toList() ) );
      assertEquals( List.of( "1:Default", "2:Print" ), mutil.getProfiles().stream().map( Profile::toString ).collect( Collectors.toList() ) );
      // The entry is added after login; expecting it below shows that getMetadata asks the server
      // again rather than reusing an earlier list.
      mserver.addMetadata( 3, "Photographer", MetadataModel.SCOPE_FILE );
      assertEquals( List.of( "job.1:Customer", "file.2:Caption", "file.3:Photographer" ),
            mutil.getMetadata().stream().map( MetadataModel::toString ).collect( Collectors.toList() ) );
   }
}
