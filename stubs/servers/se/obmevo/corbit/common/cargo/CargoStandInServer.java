/*
 * Stand-in for a Cargo job and file server (the servlet CargoUtil and FTUtil.getCargoUserData call),
 * for tests and trials only. It keeps users, sessions, profiles, file and job statuses, metadata
 * definitions, jobs and uploaded files in memory and answers every request from that state: a
 * session only for the right password, job and file ids it allocates, uploads it stores, system-data
 * lists it serializes (se.obmevo.cargo.system.*). Loopback only, on a port chosen at start.
 *
 * By hand (after mvn test-compile; user and password default to cargo / cargo):
 *   java -cp target/test-classes:target/classes:<dependency classpath> se.obmevo.corbit.common.cargo.CargoStandInServer [user password]
 * It prints the address; use scheme http, host 127.0.0.1, that port and path cargo/CargoServlet.
 */
package se.obmevo.corbit.common.cargo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import se.obmevo.cargo.system.MetadataModel;
import se.obmevo.cargo.system.Profile;
import se.obmevo.cargo.system.Status;

public class CargoStandInServer
{
   public static final String SERVLET_PATH = "cargo/CargoServlet";

   private final HttpServer mserver;
   private final Map<String, String> mmapUserPassword = new HashMap<>();
   private final Map<String, String> mmapSessionUser = new HashMap<>();
   private volatile String mstrLastQuery;
   private final Map<Integer, Profile> mmapProfile = new LinkedHashMap<>();
   private final Map<Integer, Status> mmapFileStatus = new LinkedHashMap<>();
   private final Map<Integer, Status> mmapJobStatus = new LinkedHashMap<>();
   private final Map<Integer, MetadataModel> mmapMetadata = new LinkedHashMap<>();
   private final Map<Integer, Job> mmapJob = new TreeMap<>();
   private final Map<Integer, StoredFile> mmapFile = new TreeMap<>();
   private int miNextJobID = 1001;
   private int miNextFileID = 5001;

   /**
    * A job the server holds.
    */
   public static class Job
   {
      private final int miID;
      private final int miProfileID;
      private final int miFileCount;
      private int miStatusID;
      private int miUpdateCount;
      private final Map<Integer, String> mmapMeta = new TreeMap<>();

      Job( int iID, int iProfileID, int iFileCount )
      {
         miID = iID;
         miProfileID = iProfileID;
         miFileCount = iFileCount;
      }

      public int getID() { return miID; }
      public int getProfileID() { return miProfileID; }
      /** @return The file count announced when the job was created */
      public int getFileCount() { return miFileCount; }
      public int getStatusID() { return miStatusID; }
      /** @return How often an update of the job was forced */
      public int getUpdateCount() { return miUpdateCount; }
      public Map<Integer, String> getMeta() { return Collections.unmodifiableMap( mmapMeta ); }
   }

   /**
    * A file the server holds (uploaded, or only referenced by location).
    */
   public static class StoredFile
   {
      private final int miID;
      private final int miJobID;
      private String mstrName;
      private String mstrLocation;
      private int miStatusID;
      private byte[] mabContent;
      private int miUpdateCount;
      private int miThumbnailCount;
      private final Map<Integer, String> mmapMeta = new TreeMap<>();
      private final List<String> mlstAttachment = new ArrayList<>();

      StoredFile( int iID, int iJobID )
      {
         miID = iID;
         miJobID = iJobID;
      }

      public int getID() { return miID; }
      public int getJobID() { return miJobID; }
      public String getName() { return mstrName; }
      public String getLocation() { return mstrLocation; }
      public int getStatusID() { return miStatusID; }
      /** @return The uploaded bytes, or null if only a location was given */
      public byte[] getContent() { return mabContent; }
      /** @return How often an update of the file was forced */
      public int getUpdateCount() { return miUpdateCount; }
      /** @return How often a thumbnail update was asked for */
      public int getThumbnailCount() { return miThumbnailCount; }
      public Map<Integer, String> getMeta() { return Collections.unmodifiableMap( mmapMeta ); }
      /** @return The attachments, each as "path/name" */
      public List<String> getAttachments() { return Collections.unmodifiableList( mlstAttachment ); }
   }

   /**
    * Starts the server on 127.0.0.1 and a free port, holding no data yet.
    */
   public CargoStandInServer() throws IOException
   {
      mserver = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
      mserver.createContext( "/", this::handle );
      mserver.start();
   }

   public int getPort()
   {
      return mserver.getAddress().getPort();
   }

   /** @return The servlet URL, e.g. http://127.0.0.1:PORT/cargo/CargoServlet */
   public String getServletURL()
   {
      return "http://127.0.0.1:" + getPort() + "/" + SERVLET_PATH;
   }

   public void stop()
   {
      mserver.stop( 0 );
   }

   public synchronized void addUser( String strUser, String strPassword )
   {
      mmapUserPassword.put( strUser, strPassword );
   }

   public synchronized void addProfile( int iID, String strName )
   {
      mmapProfile.put( iID, new Profile( iID, strName ) );
   }

   public synchronized void addFileStatus( int iID, String strName )
   {
      mmapFileStatus.put( iID, new Status( iID, strName ) );
   }

   public synchronized void addJobStatus( int iID, String strName )
   {
      mmapJobStatus.put( iID, new Status( iID, strName ) );
   }

   public synchronized void addMetadata( int iID, String strName, String strScope )
   {
      mmapMetadata.put( iID, new MetadataModel( iID, strName, strScope ) );
   }

   /** @return Whether the session is open */
   public synchronized boolean hasSession( String strSession )
   {
      return strSession != null && mmapSessionUser.containsKey( strSession );
   }

   /** @return The query of the last request's URL, null if it had none */
   public String getLastQuery()
   {
      return mstrLastQuery;
   }

   public synchronized Job getJob( int iID )
   {
      return mmapJob.get( iID );
   }

   public synchronized List<StoredFile> getFilesOfJob( int iJobID )
   {
      List<StoredFile> lst = new ArrayList<>();
      for ( StoredFile file : mmapFile.values() )
      {
         if ( file.miJobID == iJobID )
         {
            lst.add( file );
         }
      }
      return lst;
   }

   public synchronized StoredFile getFile( int iID )
   {
      return mmapFile.get( iID );
   }

   private void handle( HttpExchange ex ) throws IOException
   {
      try
      {
         String strPath = ex.getRequestURI().getPath();
         byte[] abBody = ex.getRequestBody().readAllBytes();
         if ( !( "/" + SERVLET_PATH ).equals( strPath ) || !"POST".equals( ex.getRequestMethod() ) )
         {
            answerText( ex, 404, "1" );
            return;
         }
         mstrLastQuery = ex.getRequestURI().getRawQuery();
         Map<String, String> mapParam = parseQuery( mstrLastQuery );
         Map<String, byte[]> mapFile = new HashMap<>();
         String strType = ex.getRequestHeaders().getFirst( "Content-Type" );
         if ( strType != null && strType.toLowerCase().startsWith( "multipart/" ) )
         {
            parseMultipart( abBody, strType, mapParam, mapFile );
         }
         // A form body is read as a servlet reads it, like the URL's parameters
         else if ( strType != null && strType.toLowerCase().startsWith( "application/x-www-form-urlencoded" ) )
         {
            mapParam.putAll( parseQuery( new String( abBody, StandardCharsets.US_ASCII ) ) );
         }
         dispatch( ex, mapParam, mapFile );
      }
      catch ( Exception e )
      {
         answerText( ex, 500, "1" );
      }
      finally
      {
         ex.close();
      }
   }

   private synchronized void dispatch( HttpExchange ex, Map<String, String> mapParam, Map<String, byte[]> mapFile )
         throws IOException
   {
      String strRequest = mapParam.getOrDefault( "cargoRequest", "" );
      if ( "cargoLogin".equals( strRequest ) )
      {
         String strPassword = mmapUserPassword.get( mapParam.get( "user" ) );
         if ( strPassword == null || !strPassword.equals( mapParam.get( "pw" ) ) )
         {
            answerText( ex, 401, "<error>Wrong user name or password</error>" );
            return;
         }
         String strSession = UUID.randomUUID().toString();
         mmapSessionUser.put( strSession, mapParam.get( "user" ) );
         answerText( ex, 200, "<suid>" + strSession + "</suid>" );
         return;
      }
      if ( "701-getUserData".equals( strRequest ) )
      {
         String strPassword = mmapUserPassword.get( mapParam.get( "loginName" ) );
         if ( strPassword == null || !strPassword.equals( mapParam.get( "loginPassword" ) ) )
         {
            answerObject( ex, "Wrong user name or password" );
            return;
         }
         Hashtable<String, Object> hs = new Hashtable<>();
         hs.put( "loginName", mapParam.get( "loginName" ) );
         hs.put( "sessionCount", (int) mmapSessionUser.values().stream().filter( mapParam.get( "loginName" )::equals ).count() );
         answerObject( ex, hs );
         return;
      }
      if ( !hasSession( mapParam.get( "suid" ) ) )
      {
         answerText( ex, 403, "1" );
         return;
      }
      switch ( strRequest )
      {
         case "cargoLogout":
            mmapSessionUser.remove( mapParam.get( "suid" ) );
            answerText( ex, 200, "0" );
            break;
         case "createJob":
            createJob( ex, mapParam );
            break;
         case "uploadFile":
            answerText( ex, 200, uploadFile( mapParam, mapFile.get( "file" ) ) ? "0" : "1" );
            break;
         case "attachFile":
            answerText( ex, 200, attachFile( mapParam ) ? "0" : "1" );
            break;
         case "forceUpdate":
            answerText( ex, 200, forceUpdate( mapParam ) ? "0" : "1" );
            break;
         case "updateFile":
            answerText( ex, 200, updateFile( mapParam ) );
            break;
         case "loadSystemData":
            loadSystemData( ex, mapParam.get( "dataTypeID" ) );
            break;
         default:
            answerText( ex, 400, "1" );
      }
   }

   private void createJob( HttpExchange ex, Map<String, String> mapParam ) throws IOException
   {
      JSONArray jsonIDs = new JSONArray();
      Integer iProfile = parseInt( mapParam.get( "profileID" ) );
      Integer iCount = parseInt( mapParam.get( "fileCount" ) );
      Map<Integer, String> mapMeta = readMeta( mapParam, "jobMetaID_", MetadataModel.SCOPE_JOB );
      if ( iProfile != null && mmapProfile.containsKey( iProfile ) && iCount != null && iCount >= 0 && mapMeta != null )
      {
         Job job = new Job( miNextJobID++, iProfile, iCount );
         job.mmapMeta.putAll( mapMeta );
         mmapJob.put( job.miID, job );
         jsonIDs.put( job.miID );
      }
      answer( ex, 200, "application/json", new JSONObject().put( "jobIDList", jsonIDs ).toString().getBytes( StandardCharsets.UTF_8 ) );
   }

   private boolean uploadFile( Map<String, String> mapParam, byte[] abContent )
   {
      Integer iJob = parseInt( mapParam.get( "jobID" ) );
      Integer iStatus = parseInt( mapParam.get( "statusID" ) );
      Job job = iJob == null ? null : mmapJob.get( iJob );
      Map<Integer, String> mapJobMeta = readMeta( mapParam, "jobMetaID_", MetadataModel.SCOPE_JOB );
      Map<Integer, String> mapFileMeta = readMeta( mapParam, "fileMetaID_", MetadataModel.SCOPE_FILE );
      String strLocation = mapParam.get( "fileLocation" );
      if ( job == null || !isFileStatus( iStatus ) || mapJobMeta == null || mapFileMeta == null
            || ( abContent == null && strLocation == null ) )
      {
         return false;
      }
      StoredFile file = new StoredFile( miNextFileID++, job.miID );
      file.mstrName = mapParam.get( "originalFileName" );
      if ( file.mstrName == null && strLocation != null )
      {
         file.mstrName = strLocation.substring( strLocation.lastIndexOf( '/' ) + 1 );
      }
      file.mstrLocation = strLocation;
      file.mabContent = abContent;
      file.miStatusID = iStatus;
      file.mmapMeta.putAll( mapFileMeta );
      job.mmapMeta.putAll( mapJobMeta );
      mmapFile.put( file.miID, file );
      return true;
   }

   private boolean attachFile( Map<String, String> mapParam )
   {
      String strPath = mapParam.get( "attachmentPath" );
      String strName = mapParam.get( "attachmentName" );
      StoredFile file = findFileByName( mapParam.get( "fileName" ) );
      if ( file == null || strPath == null || strName == null || strName.isEmpty() )
      {
         return false;
      }
      file.mlstAttachment.add( strPath + ( strPath.endsWith( "/" ) ? "" : "/" ) + strName );
      return true;
   }

   private boolean forceUpdate( Map<String, String> mapParam )
   {
      List<Job> lstJob = new ArrayList<>();
      List<StoredFile> lstFile = new ArrayList<>();
      if ( mapParam.get( "jobID" ) != null )
      {
         Integer iJob = parseInt( mapParam.get( "jobID" ) );
         if ( iJob == null || !mmapJob.containsKey( iJob ) )
         {
            return false;
         }
         lstJob.add( mmapJob.get( iJob ) );
      }
      if ( mapParam.get( "fileID" ) != null )
      {
         for ( String strID : mapParam.get( "fileID" ).split( "," ) )
         {
            Integer iFile = parseInt( strID.trim() );
            if ( iFile == null || !mmapFile.containsKey( iFile ) )
            {
               return false;
            }
            lstFile.add( mmapFile.get( iFile ) );
         }
      }
      if ( lstJob.isEmpty() && lstFile.isEmpty() )
      {
         return false;
      }
      lstJob.forEach( job -> job.miUpdateCount++ );
      lstFile.forEach( file -> file.miUpdateCount++ );
      return true;
   }

   /**
    * Updates the file named by id (or else by name); answers its id, or "1" on an error.
    */
   private String updateFile( Map<String, String> mapParam )
   {
      StoredFile file = null;
      if ( mapParam.get( "recognitionFileID" ) != null )
      {
         Integer iFile = parseInt( mapParam.get( "recognitionFileID" ) );
         file = iFile == null ? null : mmapFile.get( iFile );
      }
      else
      {
         file = findFileByName( mapParam.get( "recognitionFileName" ) );
      }
      Integer iStatus = parseInt( mapParam.get( "statusID" ) );
      Map<Integer, String> mapJobMeta = readMeta( mapParam, "jobMetaID_", MetadataModel.SCOPE_JOB );
      Map<Integer, String> mapFileMeta = readMeta( mapParam, "fileMetaID_", MetadataModel.SCOPE_FILE );
      if ( file == null || !isFileStatus( iStatus ) || mapJobMeta == null || mapFileMeta == null )
      {
         return "1";
      }
      if ( iStatus != -1 )
      {
         file.miStatusID = iStatus;
      }
      if ( mapParam.get( "fileRealLocation" ) != null )
      {
         file.mstrLocation = mapParam.get( "fileRealLocation" );
      }
      if ( mapParam.get( "recognitionFileID" ) != null && mapParam.get( "recognitionFileName" ) != null )
      {
         file.mstrName = mapParam.get( "recognitionFileName" );
      }
      if ( "true".equals( mapParam.get( "updateThumbnail" ) ) )
      {
         file.miThumbnailCount++;
      }
      file.mmapMeta.putAll( mapFileMeta );
      Job job = mmapJob.get( file.miJobID );
      if ( job != null )
      {
         job.mmapMeta.putAll( mapJobMeta );
      }
      return "" + file.miID;
   }

   private void loadSystemData( HttpExchange ex, String strType ) throws IOException
   {
      ArrayList<Serializable> lst = new ArrayList<>();
      switch ( strType == null ? "" : strType )
      {
         case "Cargo.fileStatus":
            lst.addAll( mmapFileStatus.values() );
            break;
         case "Cargo.jobStatus":
            lst.addAll( mmapJobStatus.values() );
            break;
         case "Cargo.profile":
            lst.addAll( mmapProfile.values() );
            break;
         case "Cargo.metadata":
            lst.addAll( mmapMetadata.values() );
            break;
         default:
            answerText( ex, 400, "1" );
            return;
      }
      answerObject( ex, lst );
   }

   private boolean isFileStatus( Integer iStatus )
   {
      // -1 leaves the status as it is (or unset)
      return iStatus != null && ( iStatus == -1 || mmapFileStatus.containsKey( iStatus ) );
   }

   private StoredFile findFileByName( String strName )
   {
      for ( StoredFile file : mmapFile.values() )
      {
         if ( file.mstrName != null && file.mstrName.equals( strName ) )
         {
            return file;
         }
      }
      return null;
   }

   /**
    * Reads the metadata parameters with the prefix; null if one names no metadata of the scope.
    */
   private Map<Integer, String> readMeta( Map<String, String> mapParam, String strPrefix, String strScope )
   {
      Map<Integer, String> map = new TreeMap<>();
      for ( Map.Entry<String, String> e : mapParam.entrySet() )
      {
         if ( e.getKey().startsWith( strPrefix ) )
         {
            Integer iID = parseInt( e.getKey().substring( strPrefix.length() ) );
            MetadataModel meta = iID == null ? null : mmapMetadata.get( iID );
            if ( meta == null || !strScope.equals( meta.getScope() ) )
            {
               return null;
            }
            map.put( iID, e.getValue() );
         }
      }
      return map;
   }

   private static Integer parseInt( String str )
   {
      try
      {
         return str == null ? null : Integer.valueOf( str );
      }
      catch ( NumberFormatException e )
      {
         return null;
      }
   }

   private static Map<String, String> parseQuery( String strQuery )
   {
      Map<String, String> map = new LinkedHashMap<>();
      if ( strQuery != null && !strQuery.isEmpty() )
      {
         for ( String strPair : strQuery.split( "&" ) )
         {
            int i = strPair.indexOf( '=' );
            String strKey = URLDecoder.decode( i < 0 ? strPair : strPair.substring( 0, i ), StandardCharsets.UTF_8 );
            map.put( strKey, i < 0 ? "" : URLDecoder.decode( strPair.substring( i + 1 ), StandardCharsets.UTF_8 ) );
         }
      }
      return map;
   }

   /**
    * Reads the parts of a multipart body: parts with a file name go to mapFile, the others to
    * mapParam as text.
    */
   private static void parseMultipart( byte[] abBody, String strType, Map<String, String> mapParam, Map<String, byte[]> mapFile )
         throws MessagingException, IOException
   {
      MimeMultipart multipart = new MimeMultipart( new ByteArrayDataSource( abBody, strType ) );
      for ( int i = 0; i < multipart.getCount(); i++ )
      {
         BodyPart part = multipart.getBodyPart( i );
         String[] astrDisposition = part.getHeader( "Content-Disposition" );
         String strName = astrDisposition == null ? null
               : new javax.mail.internet.ContentDisposition( astrDisposition[0] ).getParameter( "name" );
         if ( strName == null )
         {
            continue;
         }
         byte[] abPart;
         try ( InputStream in = part.getInputStream() )
         {
            abPart = in.readAllBytes();
         }
         if ( part.getFileName() != null )
         {
            mapFile.put( strName, abPart );
         }
         else
         {
            String strCharset = part.getContentType() == null ? null : new ContentType( part.getContentType() ).getParameter( "charset" );
            mapParam.put( strName, new String( abPart, strCharset == null ? StandardCharsets.UTF_8 : Charset.forName( strCharset ) ) );
         }
      }
   }

   private static void answerObject( HttpExchange ex, Object obj ) throws IOException
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try ( ObjectOutputStream out = new ObjectOutputStream( bytes ) )
      {
         out.writeObject( obj );
      }
      answer( ex, 200, "application/x-java-serialized-object", bytes.toByteArray() );
   }

   private static void answerText( HttpExchange ex, int iCode, String strBody ) throws IOException
   {
      answer( ex, iCode, "text/plain; charset=UTF-8", strBody.getBytes( StandardCharsets.UTF_8 ) );
   }

   private static void answer( HttpExchange ex, int iCode, String strType, byte[] abBody ) throws IOException
   {
      ex.getResponseHeaders().set( "Content-Type", strType );
      ex.sendResponseHeaders( iCode, abBody.length == 0 ? -1 : abBody.length );
      try ( OutputStream out = ex.getResponseBody() )
      {
         out.write( abBody );
      }
   }

   /**
    * Starts the stand-in with one user (default cargo / cargo) and a few profiles, statuses and
    * metadata definitions, and keeps running until the process is ended.
    */
   public static void main( String[] args ) throws IOException
   {
      CargoStandInServer server = new CargoStandInServer();
      server.addUser( args.length > 1 ? args[0] : "cargo", args.length > 1 ? args[1] : "cargo" );
      server.addProfile( 1, "Default" );
      server.addProfile( 2, "Print" );
      server.addFileStatus( 10, "New" );
      server.addFileStatus( 20, "Approved" );
      server.addJobStatus( 100, "Open" );
      server.addJobStatus( 200, "Closed" );
      server.addMetadata( 1, "Customer", MetadataModel.SCOPE_JOB );
      server.addMetadata( 2, "Caption", MetadataModel.SCOPE_FILE );
      System.out.println( "Cargo stand-in: " + server.getServletURL() + " (host 127.0.0.1, port " + server.getPort()
            + ", path " + SERVLET_PATH + ")" );
   }
}
