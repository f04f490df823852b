/*
 * Wraps a server path as a file item that can rebuild its connection from stored JSON settings, so
 * it works again after its XML form is read back. Attribute queries go through load, which stats
 * the path once and then keeps the result. fileExists, fileSize, mkdirs and ensureLocalFile call
 * refresh for a new stat, and operations that change the file clear or reset the kept attributes.
 * Every server call goes through getConnection, which creates the connection lazily from
 * mstrConnection.
 */
package se.obmevo.core.ftp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;

/**
 * A file or folder on an FTP, FTPS or SFTP server. It keeps the path, the connection settings (so it
 * can connect again after its XML form, tag <code>lftpFile</code>, is read back) and the attributes
 * seen when it was listed: {@link #getLength()}, {@link #lastModified()},
 * {@link #isDirectory()} return those, while {@link #fileSize()} and {@link #fileExists()} ask the
 * server. A local copy is kept in the temp folder ({@link #ensureLocalFile()}).
 */
public class LFtpFile implements IFileItem, IItemWrapper
{

   private static final long serialVersionUID = 1L;
   private static final Logger LOG = Logger.getLogger( LFtpFile.class.getName() );

   private String mstrPath;
   /** The connection settings, as JSON text. */
   private String mstrConnection;
   /**
    * Being transient, this field is left out of Java serialization; getConnection builds it again
    * from mstrConnection whenever it is null.
    */
   private transient AFTPConnection mconn;
   /**
    * Created on the first getObjectID call unless set directly or read from XML.
    */
   private String mstrObjectID;

   // attributes, valid when mfLoaded
   private boolean mfLoaded;
   /**
    * All attributes start at false or 0, so before any successful stat every can and is query
    * answers false.
    */
   private boolean mfExists;
   private boolean mfDirectory;
   private long mlSize;
   private long mlLastModified;
   private boolean mfRead;
   private boolean mfWrite;
   private boolean mfExecute;

   public LFtpFile()
   {
      // for the XML form
   }

   /**
    * @param strPath  the path on the server
    * @param jsonConn the connection settings, as {@link AFTPConnection#toJSON()} gives them
    */
   public LFtpFile( final String strPath, final JSONObject jsonConn )
   {
      mstrPath = normalize( strPath );
      mstrConnection = jsonConn.toString();
   }

   /**
    * An entry with known attributes, as a listing gives it.
    */
   LFtpFile( final AFTPConnection conn, final String strPath, final boolean fDirectory, final long lSize, final long lLastModified, final boolean fRead, final boolean fWrite,
         final boolean fExecute )
   {
      // The attributes come from the listing, so no stat is needed until something clears
      // mfLoaded.
      this( strPath, conn.toJSON() );
      mconn = conn;
      setAttributes( true, fDirectory, lSize, lLastModified, fRead, fWrite, fExecute );
   }

   /**
    * Another path on the same connection.
    */
   private LFtpFile( final LFtpFile file, final String strPath )
   {
      // The attributes are not copied, so the new path starts unloaded and stats on its first
      // query.
      mstrPath = normalize( strPath );
      mstrConnection = file.mstrConnection;
      mconn = file.mconn;
   }

   // ---- paths

   private static String normalize( final String strPath )
   {
      // Backslashes become slashes, runs of slashes collapse, and one trailing slash is dropped
      // except for "/" itself; null gives "". For example "a\\b//c/" gives "a/b/c". The loop is
      // needed because one replace turns "///" into "//".
      String str = strPath == null ? "" : strPath.replace( '\\', '/' );

      while ( str.contains( "//" ) )
      {
         str = str.replace( "//", "/" );
      }

      return str.length() > 1 && str.endsWith( "/" ) ? str.substring( 0, str.length() - 1 ) : str;
   }

   /**
    * @return the last segment of a path, "" for the root
    */
   static String getName( final String strPath )
   {
      final String str = normalize( strPath );

      // With no slash, lastIndexOf gives -1 and the whole string is kept: "a" gives "a", "/a/b"
      // gives "b", and "/" gives "".
      return str.substring( str.lastIndexOf( '/' ) + 1 );
   }

   /**
    * @return the parent of a path: "/a/b" gives "/a", "/a" gives "/", "a" gives "", the root gives
    *         null
    */
   static String getParentPath( final String strPath )
   {
      final String str = normalize( strPath );
      final int iSlash = str.lastIndexOf( '/' );

      if ( str.isEmpty() || "/".equals( str ) )
      {
         return null;
      }

      return iSlash < 0 ? "" : iSlash == 0 ? "/" : str.substring( 0, iSlash );
   }

   @Override
   public LFtpFile appendFileName( final String strFileName )
   {
      // The copy shares this item's connection through the private constructor.
      return new LFtpFile( this, AFTPConnection.join( getFilePath(), strFileName ) );
   }

   @Override
   public LFtpFile copyWithFileName( final String strName )
   {
      final String strParent = getParentFilePath();

      // At the root, which has no parent, the new name stands alone as a relative path.
      return new LFtpFile( this, strParent == null ? strName : AFTPConnection.join( strParent, strName ) );
   }

   @Override
   public LFtpFile copyWithParent()
   {
      final String strParent = getParentFilePath();

      // The root counts as its own parent here.
      return new LFtpFile( this, strParent == null ? getFilePath() : strParent );
   }

   @Override
   public String getFileName()
   {
      return getName( mstrPath );
   }

   @Override
   public String getFilePath()
   {
      return mstrPath;
   }

   @Override
   public String getName()
   {
      return getFileName();
   }

   @Override
   public String getParentFileName()
   {
      final String strParent = getParentFilePath();

      return strParent == null ? null : getName( strParent );
   }

   @Override
   public String getParentFilePath()
   {
      return getParentPath( mstrPath );
   }

   /**
    * @return "": a remote file does not know the root of the source that found it
    */
   public String getPathFromRoot()
   {
      return "";
   }

   public boolean isHidden()
   {
      // Follows the dot-file rule, so "." and ".." count as hidden, while the root's empty name
      // does not.
      return getFileName().startsWith( "." );
   }

   // ---- connection and attributes

   /**
    * @return the connection the settings came from, or one made from them
    */
   private AFTPConnection getConnection()
   {
      if ( mconn == null )
      {
         // Built from the stored JSON settings and kept for later calls.
         mconn = AFTPConnection.getConnection( mstrConnection );
      }

      return mconn;
   }

   private void setAttributes( final boolean fExists, final boolean fDirectory, final long lSize, final long lLastModified, final boolean fRead, final boolean fWrite,
         final boolean fExecute )
   {
      mfLoaded = true;
      mfExists = fExists;
      mfDirectory = fDirectory;
      mlSize = lSize;
      mlLastModified = lLastModified;
      mfRead = fRead;
      mfWrite = fWrite;
      mfExecute = fExecute;
   }

   /**
    * Reads the attributes from the server.
    * 
    * @return false if the server could not be asked (the attributes are then unchanged)
    */
   private boolean refresh()
   {
      try
      {
         final LFtpFile file = getConnection().stat( mstrPath );

         // A null stat means the path has no entry; that is kept as "does not exist", not treated
         // as a failure.
         if ( file == null )
         {
            setAttributes( false, false, 0, 0, false, false, false );
         }
         else
         {
            setAttributes( true, file.mfDirectory, file.mlSize, file.mlLastModified, file.mfRead, file.mfWrite, file.mfExecute );
         }

         return true;
      }
      catch ( final IOException e )
      {
         // On failure mfLoaded is not changed, so an item that was never loaded tries again on its
         // next query.
         LOG.log( Level.WARNING, "Could not read the attributes of " + this, e );

         return false;
      }
   }

   /**
    * Reads the attributes from the server unless they are known.
    */
   private void load()
   {
      if ( !mfLoaded )
      {
         refresh();
      }
   }

   public boolean canExecute()
   {
      load();

      return mfExists && mfExecute;
   }

   @Override
   public boolean canRead()
   {
      load();

      return mfExists && mfRead;
   }

   @Override
   public boolean canWrite()
   {
      load();

      return mfExists && mfWrite;
   }

   @Override
   public boolean fileExists()
   {
      // Stats the path each time; an unreachable server counts as not existing.
      return refresh() && mfExists;
   }

   @Override
   public long fileSize()
   {
      // If the stat fails, the last known size is returned, or 0 if there is none.
      refresh();

      return mlSize;
   }

   /**
    * @return the size seen when the file was listed or first asked for
    */
   public long getLength()
   {
      load();

      return mlSize;
   }

   @Override
   public long getLastModified()
   {
      return lastModified();
   }

   /**
    * @return the modification time seen when the file was listed or first asked for (whole
    *         seconds), 0 if unknown
    */
   @Override
   public long lastModified()
   {
      load();

      return mlLastModified;
   }

   @Override
   public boolean isDirectory()
   {
      load();

      return mfExists && mfDirectory;
   }

   public boolean isFile()
   {
      load();

      return mfExists && !mfDirectory;
   }

   // ---- operations

   public boolean deleteFile() throws IOException
   {
      load();

      // load supplies mfDirectory, which picks folder or file removal; if no stat succeeded it is
      // false and the path is removed as a file.
      final boolean fDeleted = getConnection().delete( mstrPath, mfDirectory );

      if ( fDeleted )
      {
         setAttributes( false, false, 0, 0, false, false, false );
         // The local copy is dropped so ensureLocalFile cannot later serve old content for this
         // path.
         Files.deleteIfExists( getLocalCacheFile().toPath() );
      }

      return fDeleted;
   }

   @Override
   public boolean mkdirs()
   {
      // As with java.io.File.mkdirs, a path that already exists, folder or file, gives false.
      if ( fileExists() )
      {
         return false;
      }

      try
      {
         // For "/a/b/c" where only "/a" exists, the loop finds "/a/b/c" and "/a/b" missing and
         // stops at "/a". Each is inserted at the front, so the list is ["/a/b", "/a/b/c"],
         // parents first. The walk also stops at "/" or "".
         final List<String> lstMissing = new ArrayList<>();
         String strPath = mstrPath;

         // collect the missing folders from here up
         while ( strPath != null && !strPath.isEmpty() && !"/".equals( strPath ) && getConnection().stat( strPath ) == null )
         {
            lstMissing.add( 0, strPath );
            strPath = getParentPath( strPath );
         }

         for ( final String strMissing : lstMissing )
         {
            // Stops at the first folder the server refuses; folders already made stay in place.
            if ( !getConnection().makeDirectory( strMissing ) )
            {
               return false;
            }
         }
      }
      catch ( final IOException e )
      {
         LOG.log( Level.WARNING, "Could not make the folders of " + this, e );
         return false;
      }

      // The result comes from a new stat, not from the return values of the make calls.
      return refresh() && mfExists && mfDirectory;
   }

   public boolean renameTo( final IFileItem file )
   {
      try
      {
         if ( getConnection().rename( mstrPath, file.getFilePath() ) )
         {
            // like java.io.File, this item keeps its path, which is now gone
            mfLoaded = false;
            Files.deleteIfExists( getLocalCacheFile().toPath() );
            return true;
         }
      }
      catch ( final IOException e )
      {
         LOG.log( Level.WARNING, "Could not rename " + this + " to " + file.getFilePath(), e );
      }

      return false;
   }

   public void setLastModifiedTime( final long lTime )
   {
      try
      {
         if ( getConnection().setModificationTime( mstrPath, lTime ) )
         {
            // The time is read back, so lastModified gives what the server now reports.
            refresh();
         }
         else
         {
            LOG.warning( "The server did not set the modification time of " + this );
         }
      }
      catch ( final IOException e )
      {
         LOG.log( Level.WARNING, "Could not set the modification time of " + this, e );
      }
   }

   /**
    * @return the entries of the folder without "." and ".."
    */
   private List<LFtpFile> list() throws IOException
   {
      final List<LFtpFile> lst = new ArrayList<>();

      for ( final LFtpFile file : getConnection().list( mstrPath ) )
      {
         // Filtered here because a listing can include "." and ".." entries.
         if ( !".".equals( file.getFileName() ) && !"..".equals( file.getFileName() ) )
         {
            lst.add( file );
         }
      }

      return lst;
   }

   public String[] listFileNames() throws IOException
   {
      return list().stream().map( LFtpFile::getFileName ).toArray( String[]::new );
   }

   /**
    * @return the entries of the folder without "." and "..", an empty array for a file, null if the
    *         folder cannot be listed
    */
   public IFileItem[] listFiles()
   {
      // A file lists as empty; a folder, or a path whose stat failed, is listed on the server.
      if ( isFile() )
      {
         return new IFileItem[0];
      }

      try
      {
         return list().toArray( new IFileItem[0] );
      }
      catch ( final IOException e )
      {
         LOG.log( Level.WARNING, "Could not list " + this, e );
         return null;
      }
   }

   /**
    * @return the content, on a connection of its own that closing the stream ends; null if it cannot
    *         be read
    */
   public InputStream inputStream()
   {
      try
      {
         return getConnection().retrieveFileStream( mstrPath );
      }
      catch ( final IOException e )
      {
         LOG.log( Level.WARNING, "Could not read " + this, e );
         return null;
      }
   }

   /**
    * Opens the file for writing; the content is on the server once the stream is closed, and the
    * attributes are read again on next use.
    */
   public OutputStream outputStream( final boolean fAppend ) throws IOException
   {
      final OutputStream output = getConnection().storeFileStream( mstrPath, fAppend );

      // Cleared at once even though the content arrives only when the stream closes, so the next
      // query stats again.
      mfLoaded = false;

      return output;
   }

   // ---- local copy

   /**
    * @return where the local copy is kept: a folder per server and path in the temp folder, holding
    *         a file of the same name
    */
   private File getLocalCacheFile()
   {
      // The key is the connection's string form plus the path. nameUUIDFromBytes turns it into the
      // same name-based UUID every time, so one server path always maps to one folder, across runs
      // too.
      final String strKey = getConnection() + mstrPath;

      // The file inside keeps the remote name, or "root" for the root, whose name is empty.
      return new File( new File( new File( System.getProperty( "java.io.tmpdir" ), "lftp-cache" ), UUID.nameUUIDFromBytes( strKey.getBytes( StandardCharsets.UTF_8 ) ).toString() ),
            getFileName().isEmpty() ? "root" : getFileName() );
   }

   /**
    * Downloads the file into its local copy unless the copy has the size and modification time the
    * server tells; a folder gets an empty local folder.
    * 
    * @throws IOException if the file is not on the server or cannot be read
    */
   public void ensureLocalFile() throws IOException
   {
      final File fileLocal = getLocalCacheFile();

      // A new stat is made because the kept attributes may be old, and the check below compares
      // against the server's current size and time.
      if ( !refresh() )
      {
         throw new IOException( "Could not reach the server of " + this );
      }

      if ( !mfExists )
      {
         throw new FileNotFoundException( "No file at " + this );
      }

      if ( mfDirectory )
      {
         // A folder has no content to fetch, so only the local folder is made.
         fileLocal.mkdirs();
         return;
      }

      // A local file whose size and modification time both match exactly is taken as current and
      // is not downloaded again.
      if ( fileLocal.isFile() && fileLocal.length() == mlSize && fileLocal.lastModified() == mlLastModified )
      {
         return;
      }

      fileLocal.getParentFile().mkdirs();

      // try-with-resources closes the server stream even when the copy fails, and REPLACE_EXISTING
      // overwrites an out-of-date copy.
      try ( InputStream input = getConnection().retrieveFileStream( mstrPath ) )
      {
         Files.copy( input, fileLocal.toPath(), StandardCopyOption.REPLACE_EXISTING );
      }

      // Copying the server time onto the local file lets the check above match next time; with a
      // time of 0 the file keeps its download time, so it never matches and is fetched on every
      // call.
      if ( mlLastModified > 0 )
      {
         fileLocal.setLastModified( mlLastModified );
      }
   }

   /**
    * @return the local copy, downloaded first if it is missing or out of date; when that fails the
    *         returned file may not exist
    */
   @Override
   public File getLocalFile()
   {
      try
      {
         // Failures are only logged, and the cache path is returned anyway.
         ensureLocalFile();
      }
      catch ( final IOException e )
      {
         LOG.log( Level.WARNING, "Could not download " + this, e );
      }

      return getLocalCacheFile();
   }

   // ---- item wrapper

   @Override
   public String getObjectID()
   {
      if ( mstrObjectID == null )
      {
         // The path plus a random UUID makes the id unique to this item; it is kept for the item's
         // lifetime and carried through XML as object-id.
         mstrObjectID = "FTP " + getFilePath() + "-" + UUID.randomUUID().toString();
      }

      return mstrObjectID;
   }

   @Override
   public void setObjectID( final String strObjectID )
   {
      mstrObjectID = strObjectID;
   }

   @Override
   public boolean isWeakReference()
   {
      return false;
   }

   /**
    * The XML form: root <code>lftpFile</code> with the object id, and elements for the path, the
    * connection settings (JSON, password included) and the attributes, if known.
    */
   @Override
   public Element toXML() throws IOException
   {
      final Document doc;

      try
      {
         // Each call builds a new document, and the returned element is its root.
         doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      }
      catch ( final ParserConfigurationException e )
      {
         throw new IOException( e );
      }

      final Element elRoot = doc.createElement( "lftpFile" );

      doc.appendChild( elRoot );
      elRoot.setAttribute( "object-id", getObjectID() );
      addElement( elRoot, "path", mstrPath );
      addElement( elRoot, "connection", mstrConnection );

      // The attributes element is written only when the attributes are known, so fromXML leaves an
      // unloaded item unloaded.
      if ( mfLoaded )
      {
         final Element el = addElement( elRoot, "attributes", null );

         el.setAttribute( "exists", String.valueOf( mfExists ) );
         el.setAttribute( "directory", String.valueOf( mfDirectory ) );
         el.setAttribute( "size", String.valueOf( mlSize ) );
         el.setAttribute( "lastMod", String.valueOf( mlLastModified ) );
         el.setAttribute( "read", String.valueOf( mfRead ) );
         el.setAttribute( "write", String.valueOf( mfWrite ) );
         el.setAttribute( "execute", String.valueOf( mfExecute ) );
      }

      return elRoot;
   }

   private static Element addElement( final Element elParent, final String strName, final String strText )
   {
      // A null text leaves the element empty, as needed for the attributes container.
      final Element el = elParent.getOwnerDocument().createElement( strName );

      if ( strText != null )
      {
         el.setTextContent( strText );
      }
      elParent.appendChild( el );

      return el;
   }

   private static Element getChild( final Element elParent, final String strName )
   {
      // Only direct children are searched, and the first match wins.
      for ( Node node = elParent.getFirstChild(); node != null; node = node.getNextSibling() )
      {
         if ( node instanceof Element && strName.equals( node.getNodeName() ) )
         {
            return (Element) node;
         }
      }

      return null;
   }

   /**
    * Reads the form {@link #toXML()} wrote; the file connects again on first use.
    * 
    * @throws IllegalArgumentException if the element is no <code>lftpFile</code> or has no path
    */
   @Override
   public void fromXML( final Element elRoot )
   {
      if ( elRoot == null || !"lftpFile".equals( elRoot.getTagName() ) || getChild( elRoot, "path" ) == null )
      {
         throw new IllegalArgumentException( "No lftpFile element with a path" );
      }

      final Element elAttributes = getChild( elRoot, "attributes" );

      // DOM gives "" for a missing attribute, so a missing or empty object-id keeps the current
      // id.
      if ( !elRoot.getAttribute( "object-id" ).isEmpty() )
      {
         setObjectID( elRoot.getAttribute( "object-id" ) );
      }

      mstrPath = normalize( getChild( elRoot, "path" ).getTextContent() );
      mstrConnection = getChild( elRoot, "connection" ).getTextContent();
      // The old connection and kept attributes are dropped before any stored attributes are set;
      // the connection is made again from the JSON on first use.
      mconn = null;
      mfLoaded = false;

      if ( elAttributes != null )
      {
         // Long.parseLong throws NumberFormatException on a size or lastMod that is not a whole
         // number, while Boolean.parseBoolean reads anything other than "true" (in any case) as
         // false.
         setAttributes( Boolean.parseBoolean( elAttributes.getAttribute( "exists" ) ), Boolean.parseBoolean( elAttributes.getAttribute( "directory" ) ),
               Long.parseLong( elAttributes.getAttribute( "size" ) ), Long.parseLong( elAttributes.getAttribute( "lastMod" ) ), Boolean.parseBoolean( elAttributes.getAttribute( "read" ) ),
               Boolean.parseBoolean( elAttributes.getAttribute( "write" ) ), Boolean.parseBoolean( elAttributes.getAttribute( "execute" ) ) );
      }
   }

   @Override
   public String toString()
   {
      return "[FTP file] " + mstrPath;
   }
}
