/*
 * Gathers static helpers used across the application. A concurrent registry maps keys to shared
 * values, and the global log goes through a lazily created default manager until setLogManager
 * installs another one. The text helpers escape XML and HTML, clean file and element names, and
 * format numbers and sizes. The file helpers split names, walk folders and delete, and the XML
 * helpers hand parsing and XPath to StringUtil and read restriction lists. The media helpers run
 * outside commands with their output captured, and they measure PDF pages through PDFBox and
 * images through ImageMagick's identify.
 */
package se.obmevo.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.obmevo.IFileItem;
import se.obmevo.LogListener;
import se.obmevo.ProcessResponse;
import se.obmevo.external.ExternalToolManager;
import se.obmevo.external.ImageMagick;
import se.obmevo.log.ALogManager;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * The application's static helpers: an application-wide registry, the global log, XML on DOM
 * types, files and folders, Base64, escaping and formatting.
 */
public final class LUtil
{
   /** true when running on Windows. */
   public static final boolean WIN = SystemUtils.IS_OS_WINDOWS;

   // Characters that are not safe in a file name on any of the supported systems.
   private static final String UNSAFE_FILE_NAME_CHARS = "\\/:*?\"<>|!&";

   /**
    * Concurrent so that threads can register and read values without locking. ConcurrentHashMap
    * refuses null keys and null values, which is why put removes the key when given a null value.
    */
   private static final Map<String, Object> MAP_REGISTRY = new ConcurrentHashMap<String, Object>();
   /**
    * Volatile so that the double-checked creation in getLogManager and the plain write in
    * setLogManager are seen by all threads.
    */
   private static volatile ALogManager mlogManager;

   private LUtil()
   {
   }

   // ---------------------------------------------------------------- registry

   /**
    * @return The value registered for the key, or null.
    */
   public static Object get( String strKey )
   {
      return MAP_REGISTRY.get( strKey );
   }

   /**
    * Registers an application-wide value; null removes the key.
    */
   public static void put( String strKey, Object objValue )
   {
      // A null value cannot be stored in a ConcurrentHashMap, so a null is taken as a request to
      // drop the key.
      if ( objValue == null )
      {
         MAP_REGISTRY.remove( strKey );
      }
      else
      {
         MAP_REGISTRY.put( strKey, objValue );
      }
   }

   // ---------------------------------------------------------------- log

   /**
    * @return The base log folder: the File registered under "App.logFolder", else "logs" in the
    *         working folder.
    */
   public static File getLogFolder()
   {
      Object obj = get( "App.logFolder" );
      // The registered value is cast without a check, so anything other than a File under that key
      // fails here with a ClassCastException.
      return obj == null ? new File( "logs" ).getAbsoluteFile() : (File) obj;
   }

   /**
    * @return The installed log manager, or a default one (level INFO, main log to the root
    *         Logger) until one is installed.
    */
   public static ALogManager getLogManager()
   {
      // Reads the volatile field once into a local, so a concurrent setLogManager(null) between
      // the check and the return cannot make this method return null.
      ALogManager manager = mlogManager;
      if ( manager == null )
      {
         // Double-checked locking: only callers that find no manager take the lock, and the second
         // check stops two threads from each creating a default.
         synchronized ( LUtil.class )
         {
            if ( mlogManager == null )
            {
               mlogManager = new DefaultLogManager();
            }
            manager = mlogManager;
         }
      }
      return manager;
   }

   /**
    * Installs the application's log manager; null restores the default.
    */
   public static void setLogManager( ALogManager manager )
   {
      // No lock is needed here, because the next getLogManager call sees the new value, and a null
      // makes it create a fresh default on demand.
      mlogManager = manager;
   }

   /**
    * @return true if the global log writes messages of this level.
    */
   public static boolean isLogging( Level level )
   {
      return getLogManager().isLogging( level );
   }

   /**
    * Writes an HTML message to the global log.
    */
   public static void log( Level level, String strMessage )
   {
      log( level, strMessage, null );
   }

   /**
    * Writes an HTML message and an optional cause to the global log.
    */
   public static void log( Level level, String strMessage, Throwable t )
   {
      getLogManager().log( level, strMessage, t );
   }

   /**
    * @return A collapsible HTML block (see LogUtil.wrapCollapsible).
    */
   public static String logWrapCollapsible( String strTitle, String strHtmlBody )
   {
      return LogUtil.wrapCollapsible( strTitle, strHtmlBody );
   }

   /**
    * @return A collapsible HTML block with the given Bootstrap button class.
    */
   public static String logWrapCollapsible( String strTitle, String strHtmlBody, String strButtonCss )
   {
      return LogUtil.wrapCollapsible( strTitle, strHtmlBody, null, strButtonCss );
   }

   /**
    * @return The current thread's stack (below this call) as an HTML list.
    */
   public static String getThreadStack()
   {
      StackTraceElement[] rgstack = Thread.currentThread().getStackTrace();
      StringBuilder sb = new StringBuilder( "<ul>" );
      // [0] is getStackTrace and [1] this method.
      for ( int i = 2; i < rgstack.length; i++ )
      {
         sb.append( "<li>" ).append( StringUtil.htmlEscape( rgstack[i].toString() ) ).append( "</li>" );
      }
      return sb.append( "</ul>" ).toString();
   }

   // ---------------------------------------------------------------- time and numbers

   public static String getTime( String strPattern )
   {
      // Formats the current moment in the default time zone with a SimpleDateFormat-style pattern
      // such as "yyyy-MM-dd HH:mm".
      return DateFormatUtils.format( System.currentTimeMillis(), strPattern );
   }

   public static String getTime( long lMillis, String strPattern )
   {
      return DateFormatUtils.format( lMillis, strPattern );
   }

   public static String getTime( Date date, String strPattern )
   {
      return DateFormatUtils.format( date, strPattern );
   }

   /**
    * Rounds half up to a number of decimals, with '.' as separator whatever the locale: (5.0, 0)
    * gives "5", (2.345, 2) gives "2.35", (1.5, 3) gives "1.500".
    */
   public static String formatDecimals( double d, int iDecimals )
   {
      // NaN and the infinities have no BigDecimal form, so they come back as "NaN", "Infinity" or
      // "-Infinity".
      if ( Double.isNaN( d ) || Double.isInfinite( d ) )
      {
         return String.valueOf( d );
      }
      // BigDecimal.valueOf goes through Double.toString, so 2.345 is taken as the decimal 2.345
      // and rounds to 2.35, rather than carrying the binary error that new BigDecimal(d) would
      // keep. toPlainString avoids exponent notation.
      return BigDecimal.valueOf( d ).setScale( iDecimals, RoundingMode.HALF_UP ).toPlainString();
   }

   /**
    * @param rglSizes Byte counts; their sum is converted.
    * @return The size for display as {number, unit}, e.g. {"1.5", "MB"}; bytes have no decimals.
    */
   public static String[] convertFileSize( long... rglSizes )
   {
      // Sums all the arguments; null or no arguments give 0, which comes back as {"0", "bytes"}.
      long lTotal = 0;
      if ( rglSizes != null )
      {
         for ( long l : rglSizes )
         {
            lTotal += l;
         }
      }
      String[] rgstrUnits = { "bytes", "KB", "MB", "GB", "TB", "PB" };
      // Below 1024 in either sign, the count is shown whole in bytes; for example, 900 gives
      // {"900", "bytes"}.
      if ( Math.abs( lTotal ) < 1024 )
      {
         return new String[] { String.valueOf( lTotal ), rgstrUnits[0] };
      }
      double d = lTotal;
      int iUnit = 0;
      // Divides by 1024 until the value fits a unit and stops at PB, so very large sizes stay in
      // PB. For example, 1572864 becomes 1536 and then 1.5, giving {"1.5", "MB"}, while 2048 gives
      // 2.0, shown as "2" once ".0" is cut.
      while ( Math.abs( d ) >= 1024 && iUnit < rgstrUnits.length - 1 )
      {
         d /= 1024;
         iUnit++;
      }
      String str = formatDecimals( d, 1 );
      if ( str.endsWith( ".0" ) )
      {
         str = str.substring( 0, str.length() - 2 );
      }
      return new String[] { str, rgstrUnits[iUnit] };
   }

   /**
    * @return A random id of letters and digits of that length, safe in file names.
    */
   public static String createUUID( int iLength )
   {
      // A negative length is clamped to 0 and gives an empty id, where RandomStringUtils would
      // otherwise throw IllegalArgumentException.
      return RandomStringUtils.randomAlphanumeric( Math.max( 0, iLength ) );
   }

   // ---------------------------------------------------------------- text

   /**
    * Counts the letters of a text, stopping once the limit is reached (a limit below 1 counts all).
    */
   public static int getAlphaCharacterCount( String str, int iLimit )
   {
      int iCount = 0;
      if ( str == null )
      {
         return 0;
      }
      for ( int i = 0; i < str.length(); i++ )
      {
         if ( Character.isLetter( str.charAt( i ) ) )
         {
            iCount++;
            // With a limit of 3, "ab1cd" stops at 'c' and returns 3; with a limit of 0 it counts
            // all four letters.
            if ( iLimit > 0 && iCount >= iLimit )
            {
               break;
            }
         }
      }
      return iCount;
   }

   public static String htmlEscape( String str )
   {
      return StringUtil.htmlEscape( str );
   }

   /**
    * Escapes the XML markup characters.
    *
    * @param fEscapeNonAscii true to also write every non-ASCII character as a character reference.
    * @return The escaped text; null for null.
    */
   public static String xmlEscape( String str, boolean fEscapeNonAscii )
   {
      // StringUtil escapes the markup first, so the numeric references added below are not escaped
      // a second time.
      String strEsc = StringUtil.xmlEscape( str );
      if ( strEsc == null || !fEscapeNonAscii )
      {
         return strEsc;
      }
      StringBuilder sb = new StringBuilder( strEsc.length() );
      strEsc.codePoints().forEach( cp -> {
         // Everything above 0x7e, which covers DEL and all non-ASCII characters, becomes a decimal
         // reference. Walking code points keeps a surrogate pair as one reference; for example,
         // "é" gives "&#233;".
         if ( cp > 0x7e )
         {
            sb.append( "&#" ).append( cp ).append( ';' );
         }
         else
         {
            sb.appendCodePoint( cp );
         }
      } );
      return sb.toString();
   }

   /**
    * @return XML or any text made safe for an HTML log: markup escaped, line breaks as "<br />".
    */
   public static String string2safeXMLLog( String str )
   {
      if ( str == null )
      {
         return "";
      }
      // Windows line ends are folded into "\n" first, so each becomes a single "<br />" rather
      // than a carriage return followed by a break.
      return StringUtil.xmlEscape( str ).replace( "\r\n", "\n" ).replace( "\n", "<br />" );
   }

   /**
    * Makes a text usable as an XML element name: characters that may not appear in a name become
    * '-', except spaces and '/', which are kept for the caller; a name that cannot start as it is
    * gets a leading '_'.
    */
   public static String string2safeXMLPropertyName( String str )
   {
      if ( str == null || str.isEmpty() )
      {
         // Null or empty input gives the single-character name "_".
         return "_";
      }
      StringBuilder sb = new StringBuilder( str.length() + 1 );
      for ( int i = 0; i < str.length(); i++ )
      {
         char c = str.charAt( i );
         // Space and '/' pass through as the contract promises. Every other character outside
         // letters, digits, '-', '_' and '.' becomes '-'.
         if ( Character.isLetterOrDigit( c ) || c == '-' || c == '_' || c == '.' || c == ' ' || c == '/' )
         {
            sb.append( c );
         }
         else
         {
            sb.append( '-' );
         }
      }
      char c0 = sb.charAt( 0 );
      // Digits, '-', '.', space and '/' cannot open the name, so "1st" becomes "_1st" and "#a"
      // becomes "_-a".
      if ( !Character.isLetter( c0 ) && c0 != '_' )
      {
         sb.insert( 0, '_' );
      }
      return sb.toString();
   }

   /**
    * @return The text with unsafe file name characters replaced by "_".
    */
   public static String string2safeFileName( String str )
   {
      return string2safeFileName( str, false, "_", false );
   }

   /**
    * Replaces the characters that are unsafe in a file name (\ / : * ? " < > | ! & and control
    * characters).
    *
    * @param fKeepSeparators true to keep '/' and '\' (the text is a path).
    * @param strReplacement Replaces each unsafe character; "" or null drops them.
    * @param fAsciiOnly true to also replace every non-ASCII character.
    */
   public static String string2safeFileName( String str, boolean fKeepSeparators, String strReplacement, boolean fAsciiOnly )
   {
      if ( str == null )
      {
         return "";
      }
      // A null replacement is treated like "", so unsafe characters are simply dropped.
      String strRepl = strReplacement == null ? "" : strReplacement;
      StringBuilder sb = new StringBuilder( str.length() );
      for ( int i = 0; i < str.length(); i++ )
      {
         char c = str.charAt( i );
         boolean fSeparator = c == '/' || c == '\\';
         // Control characters are always replaced. A separator survives only when fKeepSeparators
         // is set, and with fAsciiOnly everything above 0x7e is replaced too. For example, "a/b:c"
         // with separators kept and "_" as replacement gives "a/b_c".
         if ( Character.isISOControl( c ) || ( UNSAFE_FILE_NAME_CHARS.indexOf( c ) >= 0 && !( fSeparator && fKeepSeparators ) )
            || ( fAsciiOnly && c > 0x7e ) )
         {
            sb.append( strRepl );
         }
         else
         {
            sb.append( c );
         }
      }
      return sb.toString();
   }

   /**
    * @return The text without whitespace at both ends; null for null.
    */
   public static String stringStrip( String str )
   {
      return StringUtils.strip( str );
   }

   /**
    * @return The text without any of the given characters at both ends; null for null.
    */
   public static String stringStrip( String str, String strChars )
   {
      return StringUtils.strip( str, strChars );
   }

   // ---------------------------------------------------------------- Base64

   /**
    * @return The Base64 (ASCII bytes) of the text in that charset.
    */
   public static byte[] string2Base64( String strText, String strCharset ) throws UnsupportedEncodingException
   {
      // The result is the ASCII Base64 characters as bytes, not a String; an unknown charset name
      // throws UnsupportedEncodingException from getBytes.
      return java.util.Base64.getEncoder().encode( strText.getBytes( strCharset ) );
   }

   /**
    * Decodes Base64 text (whitespace is ignored) into UTF-8 text.
    *
    * @throws IOException If the text is not valid Base64.
    */
   public static String decodeBase64( String strBase64 ) throws IOException
   {
      if ( strBase64 == null )
      {
         throw new IOException( "No Base64 text" );
      }
      try
      {
         // Whitespace such as MIME line breaks is removed first, because the basic decoder rejects
         // it. The decoded bytes are always read as UTF-8, whatever charset was used for encoding.
         return new String( java.util.Base64.getDecoder().decode( strBase64.replaceAll( "\\s", "" ) ), StandardCharsets.UTF_8 );
      }
      catch ( IllegalArgumentException e )
      {
         // Wraps the decoder's IllegalArgumentException so that callers only have to handle
         // IOException.
         throw new IOException( "Invalid Base64 text: " + e.getMessage(), e );
      }
   }

   /**
    * @return The Base64 of a file's bytes; "" (with a warning in the global log) if the file cannot
    *         be read.
    */
   public static String file2Base64( String strPath )
   {
      try
      {
         // Reads the whole file into memory before encoding, so the file size is bounded by the
         // available heap.
         return java.util.Base64.getEncoder().encodeToString( Files.readAllBytes( new File( strPath ).toPath() ) );
      }
      catch ( IOException | RuntimeException e )
      {
         // RuntimeException is caught as well, so an invalid path also logs a warning and returns
         // "" instead of throwing.
         log( Level.WARNING, "Could not read file " + StringUtil.htmlEscape( strPath ), e );
         return "";
      }
   }

   // ---------------------------------------------------------------- files

   /**
    * @return The name without its suffix: "a.b.txt" gives "a.b"; ".profile" and "README" stay.
    */
   public static String fileStem( String strName )
   {
      if ( strName == null )
      {
         return "";
      }
      // suffixDot looks only past the last separator, so "dir.v2/readme" is returned whole.
      int iDot = suffixDot( strName );
      return iDot < 0 ? strName : strName.substring( 0, iDot );
   }

   /**
    * @param fWithoutDot true to leave the dot out: "a.txt" gives "txt", else ".txt".
    * @return The suffix of the name, or "" if it has none.
    */
   public static String fileSuffix( String strName, boolean fWithoutDot )
   {
      if ( strName == null )
      {
         return "";
      }
      int iDot = suffixDot( strName );
      if ( iDot < 0 )
      {
         return "";
      }
      // For example, "a.b.txt" gives "txt" with fWithoutDot and ".txt" without it.
      return strName.substring( fWithoutDot ? iDot + 1 : iDot );
   }

   // The index of the dot starting the suffix of the last path element, or -1.
   private static int suffixDot( String strName )
   {
      // Finds the start of the last path element for either separator. The dot must lie strictly
      // after that start, so ".profile" (dot at index 0, start 0) has no suffix, and a dot in a
      // folder name is ignored.
      int iStart = Math.max( strName.lastIndexOf( '/' ), strName.lastIndexOf( '\\' ) ) + 1;
      int iDot = strName.lastIndexOf( '.' );
      return iDot > iStart ? iDot : -1;
   }

   /**
    * Walks a folder.
    *
    * @return {0: files, 1: folders below it, 2: hidden files, 3: bytes of the hidden files, 4:
    *         bytes of all files}. Files are counted in all subfolders.
    * @throws IOException If the item is not a readable folder.
    */
   public static long[] calculateFolderSizes( IFileItem folder ) throws IOException
   {
      // A null item, an item without a local file, or one that points at a plain file fails here
      // before any walk begins.
      File file = folder == null ? null : folder.getLocalFile();
      if ( file == null || !file.isDirectory() )
      {
         throw new IOException( "Not a folder: " + ( folder == null ? null : folder.getFilePath() ) );
      }
      // Filled in place by the visitor callbacks, since an anonymous class can only update
      // captured state through an effectively final reference.
      final long[] rgl = new long[5];
      final Path pathRoot = file.toPath();
      Files.walkFileTree( pathRoot, new SimpleFileVisitor<Path>()
      {
         @Override
         public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs )
         {
            // The root is not a subfolder of itself, so only the folders below it are counted.
            if ( !dir.equals( pathRoot ) )
            {
               rgl[1]++;
            }
            return FileVisitResult.CONTINUE;
         }

         @Override
         public FileVisitResult visitFile( Path path, BasicFileAttributes attrs )
         {
            // Without FOLLOW_LINKS, walkFileTree reports a symbolic link with its own attributes,
            // so links and other special entries are not counted.
            if ( attrs.isRegularFile() )
            {
               rgl[0]++;
               rgl[4] += attrs.size();
               // An entry counts as hidden by a leading dot or by the platform's hidden flag, so
               // dot files are hidden on Windows too. Hidden files also stay in the totals at [0]
               // and [4].
               if ( path.getFileName().toString().startsWith( "." ) || path.toFile().isHidden() )
               {
                  rgl[2]++;
                  rgl[3] += attrs.size();
               }
            }
            return FileVisitResult.CONTINUE;
         }

         @Override
         public FileVisitResult visitFileFailed( Path path, IOException e )
         {
            // An unreadable entry below the folder is left out.
            return FileVisitResult.CONTINUE;
         }
      } );
      return rgl;
   }

   /**
    * @return A new empty temporary file.
    */
   public static File createTempFile( String strPrefix, String strSuffix ) throws IOException
   {
      return File.createTempFile( strPrefix, strSuffix );
   }

   /**
    * Deletes a file or an empty folder.
    *
    * @param log Receives a note when the deletion fails, or null.
    * @return true if it was deleted, false if it did not exist or could not be deleted.
    */
   public static boolean delete( File file, LogListener log ) throws IOException
   {
      // Null and a missing file both give false. A folder that still has entries makes
      // deleteIfExists throw DirectoryNotEmptyException, which is logged and also gives false.
      if ( file == null )
      {
         return false;
      }
      try
      {
         return Files.deleteIfExists( file.toPath() );
      }
      catch ( IOException e )
      {
         if ( log != null )
         {
            log.log( Level.WARNING, "Could not delete " + StringUtil.htmlEscape( file.getPath() ), e );
         }
         return false;
      }
   }

   /**
    * @return true for a hidden file (File.isHidden); false for null.
    */
   public static boolean isHidden( File file )
   {
      return file != null && file.isHidden();
   }

   /**
    * @return true for a name that starts with '.', an invisible entry.
    */
   public static boolean isHidden( String strFileName )
   {
      return strFileName != null && strFileName.startsWith( "." );
   }

   /**
    * @return The names in a folder, never null.
    * @throws IOException If the folder cannot be listed.
    */
   public static String[] listFileNames( File folder ) throws IOException
   {
      // File.list gives null for a missing folder, a plain file or an unreadable folder; that case
      // becomes an exception so callers never receive null.
      String[] rgstr = folder == null ? null : folder.list();
      if ( rgstr == null )
      {
         throw new IOException( "Could not list " + folder );
      }
      return rgstr;
   }

   /**
    * Writes a text to a file.
    *
    * @param fAppend true to append, false to replace the content.
    */
   public static void writeFile( File file, String strText, String strCharset, boolean fAppend ) throws IOException
   {
      // The charset defaults to UTF-8. try-with-resources closes the writer, which flushes it and
      // closes the file stream even when writing fails.
      try ( Writer w = new OutputStreamWriter( new FileOutputStream( file, fAppend ), strCharset == null ? "UTF-8" : strCharset ) )
      {
         // A null text still creates the file, or empties it when not appending.
         w.write( strText == null ? "" : strText );
      }
   }

   // ---------------------------------------------------------------- XML

   public static String formatXML( Node node ) throws TransformerException
   {
      return StringUtil.formatXML( node );
   }

   public static Document getEmptyDocument( String strRootName ) throws IOException
   {
      return StringUtil.getEmptyDocument( strRootName );
   }

   /**
    * @throws IOException If the text is null, empty or not well-formed XML.
    */
   public static Document getXMLDocument( String strXML ) throws IOException
   {
      return StringUtil.getXMLDocument( strXML, false );
   }

   /**
    * @param fNamespaceAware true to parse namespace aware.
    * @throws IOException If the text is null, empty or not well-formed XML.
    */
   public static Document getXMLDocument( String strXML, boolean fNamespaceAware ) throws IOException
   {
      return StringUtil.getXMLDocument( strXML, fNamespaceAware );
   }

   public static Element string2Element( String strXML ) throws IOException
   {
      return StringUtil.getXMLRootElement( strXML );
   }

   public static Object getXPathResult( Node node, String strXPath, NamespaceContext ns, QName qnameType )
      throws XPathExpressionException
   {
      return StringUtil.getXPathResult( node, strXPath, ns, qnameType );
   }

   /**
    * @return The value of the node's attribute, or null if the node is null or has no such
    *         attribute.
    */
   public static String getNodeAttribute( Node node, String strName )
   {
      // Only element nodes have attributes; other nodes return null from getAttributes and are
      // treated like a node without the attribute.
      if ( node == null || node.getAttributes() == null )
      {
         return null;
      }
      Node nodeAttr = node.getAttributes().getNamedItem( strName );
      return nodeAttr == null ? null : nodeAttr.getNodeValue();
   }

   /**
    * @return The text content of the node, or null for null.
    */
   public static String getNodeValue( Node node )
   {
      return node == null ? null : node.getTextContent();
   }

   /**
    * Reads schedule or filter restrictions: every child element of the root is one restriction.
    * Its "id", "invert" and "value" are read from attributes of that name or from child elements
    * of that name; a value element holding an element gives that element's XML, else its text.
    *
    * @param strXML The XML; null or blank gives an empty list.
    * @return One map per restriction, holding only the keys found; never null.
    * @throws IllegalArgumentException If the XML is not well-formed.
    */
   public static List<Map<String, String>> parseRestrictionData( String strXML ) throws XPathExpressionException
   {
      List<Map<String, String>> lst = new ArrayList<Map<String, String>>();
      // Blank input means there are no restrictions, not that the input is an error.
      if ( strXML == null || strXML.trim().isEmpty() )
      {
         return lst;
      }
      Element elRoot;
      try
      {
         // The parse failure is rethrown unchecked, so the signature only has to declare
         // XPathExpressionException.
         elRoot = StringUtil.getXMLRootElement( strXML );
      }
      catch ( IOException e )
      {
         throw new IllegalArgumentException( "Invalid restriction XML: " + e.getMessage(), e );
      }
      // The XPath "*" selects element children only, so text and comments between restrictions are
      // skipped.
      NodeList nl = (NodeList) getXPathResult( elRoot, "*", null, XPathConstants.NODESET );
      for ( int i = 0; i < nl.getLength(); i++ )
      {
         Element el = (Element) nl.item( i );
         Map<String, String> map = new java.util.HashMap<String, String>();
         for ( String strKey : new String[] { "id", "invert", "value" } )
         {
            // The attribute is read first, and a child element of the same name, when present,
            // overrides it.
            String strValue = getNodeAttribute( el, strKey );
            Element elChild = (Element) getXPathResult( el, strKey, null, XPathConstants.NODE );
            if ( elChild != null )
            {
               // Only a value child that holds an element is serialised; for example,
               // <value><range from="1"/></value> gives the XML of the range element. An id or
               // invert child always gives its trimmed text.
               Element elInner = (Element) getXPathResult( elChild, "*", null, XPathConstants.NODE );
               try
               {
                  strValue = elInner != null && "value".equals( strKey ) ? formatXML( elInner ) : elChild.getTextContent().trim();
               }
               catch ( TransformerException e )
               {
                  throw new IllegalArgumentException( "Could not serialise restriction value", e );
               }
            }
            // Keys missing in both forms are left out of the map, so callers test for presence
            // rather than expecting a null value.
            if ( strValue != null )
            {
               map.put( strKey, strValue );
            }
         }
         lst.add( map );
      }
      return lst;
   }

   // The log manager used until the application installs its own.
   private static final class DefaultLogManager extends ALogManager
   {
      DefaultLogManager()
      {
         // The default manager writes messages at level INFO and above.
         super( Level.INFO, "" );
      }
   }

   // ==================================================================================
   // Media members: outside tools and commands, page count and page or image size.
   // ==================================================================================

   private static final ExternalToolManager TOOL_MANAGER = new ExternalToolManager();

   /** The manager of the outside tools ("imagemagick", "exiftool"). */
   public static ExternalToolManager getExternalToolManager()
   {
      // One manager is shared by the whole application and is created when the class loads.
      return TOOL_MANAGER;
   }

   /** Runs a command (no shell) and waits for it; its output is read in the system's native charset. */
   public static ProcessResponse runCommand( LogListener log, String... rgstrCommand )
   {
      // Uses the native.encoding system property, so console output decodes the way the platform
      // writes it.
      return runCommand( log, Charset.forName( System.getProperty( "native.encoding" ) ), rgstrCommand );
   }

   /**
    * Runs a command (no shell) and waits for it, its output read in the given charset. Never null: a command
    * that cannot be started or is interrupted gives result -1 with the reason as error text.
    */
   public static ProcessResponse runCommand( LogListener log, Charset cs, String... rgstrCommand )
   {
      Process process = null;
      try
      {
         // ProcessBuilder passes the arguments unchanged, so spaces in paths need no quoting and
         // no shell expands wildcards or variables.
         process = new ProcessBuilder( rgstrCommand ).start();
         // Closing stdin at once tells a command that reads input that none will come, so it
         // cannot block waiting for it.
         process.getOutputStream().close();
         final InputStream inErr = process.getErrorStream();
         final ByteArrayOutputStream baosErr = new ByteArrayOutputStream();
         // Stderr is drained on its own thread while this thread reads stdout. Reading the two
         // streams one after the other could deadlock if the process fills one pipe while this
         // thread waits on the other.
         Thread threadErr = new Thread( () -> {
            try
            {
               inErr.transferTo( baosErr );
            }
            catch( IOException e )
            {
               // the process ended or was stopped
            }
         }, "runCommand stderr" );
         // As a daemon, the drain thread cannot keep the JVM alive if the process hangs.
         threadErr.setDaemon( true );
         threadErr.start();
         byte[] rgOut = process.getInputStream().readAllBytes();
         int iResult = process.waitFor();
         // Joining after waitFor makes sure all of stderr is in the buffer before it is turned
         // into text.
         threadErr.join();
         if( log != null )
         {
            log.log( Level.FINEST, "Ran " + Arrays.toString( rgstrCommand ) + ", result " + iResult );
         }
         return new ProcessResponse( iResult, new String( rgOut, cs ), new String( baosErr.toByteArray(), cs ) );
      }
      catch( IOException e )
      {
         if( log != null )
         {
            log.log( Level.WARNING, "Could not run " + Arrays.toString( rgstrCommand ), e );
         }
         // A start failure, such as a missing program, comes back as result -1 with the exception
         // message as the error text.
         return new ProcessResponse( -1, "", e.getMessage() );
      }
      catch( InterruptedException e )
      {
         // An InterruptedException can only come from waitFor or join, after start succeeded, so
         // process is set here. The child is killed and the interrupt flag is restored for the
         // caller.
         process.destroyForcibly();
         Thread.currentThread().interrupt();
         return new ProcessResponse( -1, "", "Interrupted while waiting for " + rgstrCommand[0] );
      }
   }

   /**
    * The number of pages: of a PDF file with PDFBox, of an image (frames, e.g. of a multi-page TIFF) with
    * ImageMagick's identify.
    *
    * @throws IOException when the file cannot be read or is neither a PDF file nor an image
    */
   public static int getFilePageCount( IFileItem file, LogListener log ) throws IOException
   {
      File fileLocal = file.getLocalFile();
      // The file header decides, not the name suffix, so a PDF without ".pdf" is still opened with
      // PDFBox.
      if( isPDF( fileLocal ) )
      {
         try( PDDocument doc = Loader.loadPDF( fileLocal ) )
         {
            return doc.getNumberOfPages();
         }
      }
      ImageMagick im = (ImageMagick) getExternalToolManager().getExternalTool( ImageMagick.ID );
      // The format "%n\n" prints the frame count once per frame, so only the first line is parsed.
      // Output that is not a number throws NumberFormatException.
      return Integer.parseInt( identify( im, "%n\\n", fileLocal.getAbsolutePath(), log )[0].trim() );
   }

   /**
    * The size in millimetres {width, height}: of a PDF file, the first page's first box in strBoxes (a comma
    * list such as "trimBox,mediaBox") that the page has, or else the first box's PDF default; of an image,
    * its first frame from ImageMagick's identify (72 dpi when the image has no resolution).
    */
   public static float[] getFileDimension( IFileItem file, ImageMagick im, String strBoxes, LogListener log ) throws IOException
   {
      File fileLocal = file.getLocalFile();
      if( isPDF( fileLocal ) )
      {
         try( PDDocument doc = Loader.loadPDF( fileLocal ) )
         {
            // Only the first page is measured, and the box names come from the comma list, each
            // trimmed in boxName.
            PDRectangle rect = pageBox( doc.getPage( 0 ), strBoxes.split( "," ) );
            // PDF units are points, 72 to the inch, and an inch is 25.4 mm; for example, an A4
            // width of 595.28 points gives about 210 mm.
            return new float[]{ rect.getWidth() * 25.4f / 72f, rect.getHeight() * 25.4f / 72f };
         }
      }
      // Reads the width and height in pixels and the x and y resolution in pixels per inch, all
      // from the first output line, which is the first frame.
      String[] rgstr = identify( im, "%w %h %x %y\\n", fileLocal.getAbsolutePath(), log )[0].trim().split( "\\s+" );
      double dX = Double.parseDouble( rgstr[2] ), dY = Double.parseDouble( rgstr[3] );
      // A resolution of 0 counts as 72 dpi. For example, 2480 pixels at 300 dpi give 2480 / 300 *
      // 25.4 = 209.97 mm.
      return new float[]{ (float) ( Double.parseDouble( rgstr[0] ) / ( dX > 0 ? dX : 72 ) * 25.4 ),
            (float) ( Double.parseDouble( rgstr[1] ) / ( dY > 0 ? dY : 72 ) * 25.4 ) };
   }

   // True when the file starts with "%PDF".
   private static boolean isPDF( File file ) throws IOException
   {
      try( InputStream in = Files.newInputStream( file.toPath() ) )
      {
         // readNBytes returns fewer bytes for a file shorter than four bytes, which then simply
         // does not match. ISO-8859-1 maps each byte to exactly one character.
         return new String( in.readNBytes( 4 ), StandardCharsets.ISO_8859_1 ).equals( "%PDF" );
      }
   }

   // Runs identify -ping (resolution in pixels per inch) with a format on a file; the lines of its output.
   private static String[] identify( ImageMagick im, String strFormat, String strPath, LogListener log ) throws IOException
   {
      // -ping reads only the image header, so large images are not decoded. -units PixelsPerInch
      // makes %x and %y per inch even for images stored per centimetre.
      ProcessResponse response = runCommand( log, im.getIdentifyPath(), "-ping", "-units", "PixelsPerInch", "-format", strFormat,
            strPath );
      String strOut = response.getOutput().trim();
      // A non-zero result or empty output both mean identify could not read the file, and its
      // error text is reported.
      if( response.getProcessResult() != 0 || strOut.isEmpty() )
      {
         throw new IOException( "identify could not read " + strPath + ": " + response.getError().trim() );
      }
      // \R splits on any line break, including Windows CRLF.
      return strOut.split( "\\R" );
   }

   // The first of the boxes ("trimBox", "mediaBox", ...) the page has (MediaBox and CropBox also when
   // inherited), else the first box.
   private static PDRectangle pageBox( PDPage page, String[] rgstrBoxes )
   {
      for( String strBox : rgstrBoxes )
      {
         COSName name = boxName( strBox );
         // MediaBox and CropBox may be inherited from parent page-tree nodes, so they are looked
         // up through the tree. The other boxes count only when they are set on the page itself.
         boolean fInherited = COSName.MEDIA_BOX.equals( name ) || COSName.CROP_BOX.equals( name );
         if( fInherited ? PDPageTree.getInheritableAttribute( page.getCOSObject(), name ) != null
               : page.getCOSObject().containsKey( name ) )
         {
            return box( page, name );
         }
      }
      // When none of the listed boxes is present, the first one is still requested and PDFBox
      // supplies its default; a trim box, for instance, falls back to the crop box and then to the
      // media box.
      return box( page, boxName( rgstrBoxes[0] ) );
   }

   private static COSName boxName( String strBox )
   {
      // Capitalising matches the PDF key spelling, so " trimBox " becomes "TrimBox".
      return COSName.getPDFName( StringUtils.capitalize( strBox.trim() ) );
   }

   // A page box; PDFBox gives each box's PDF default when the page lacks it, MediaBox for other names.
   private static PDRectangle box( PDPage page, COSName name )
   {
      if( COSName.TRIM_BOX.equals( name ) )
      {
         return page.getTrimBox();
      }
      if( COSName.CROP_BOX.equals( name ) )
      {
         return page.getCropBox();
      }
      if( COSName.BLEED_BOX.equals( name ) )
      {
         return page.getBleedBox();
      }
      if( COSName.ART_BOX.equals( name ) )
      {
         return page.getArtBox();
      }
      return page.getMediaBox();
   }
}
