package se.obmevo.corbit.common.macro;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.w3c.dom.Element;

import se.obmevo.bucket.IBucketItem;

/**
 * This is is the base class for the macro result tokens, it defines all basic methods that needs to be supported by a 
 * macro result
 */
public abstract class AMacroResult implements IBucketItem, AutoCloseable {

  /** Synchronization identifier <code>serialVersionUID</code> */
  private static final long serialVersionUID = 1L;
  /**
   * Creates a new macro result instance
   */
  protected AMacroResult() {}
  /**
   * @see java.lang.CharSequence#charAt(int)
   */
  public char charAt(int iPos) throws IOException {
    // The empty exceed marker keeps anything from being appended, so the result holds only content
    // characters.
    String strT = toStringLimit(iPos, iPos + 1, "");
    // If the read returns an empty string, this throws StringIndexOutOfBoundsException rather than
    // returning a default character.
    return (strT.charAt(0));
  }
  /**
   * @see se.obmevo.bucket.IBucketItem#copy()
   */
  @Override
  public AMacroResult copy() {
    // The length is narrowed to int, so a copy assumes content shorter than Integer.MAX_VALUE
    // characters.
    return (clone(0, (int) (length())));
  }
  /**
   * Returns a clone of the macro result from the given offset to the end of the macro result 
   * @param iStart Offset start value, first position is <code>0</code>
   * @return Return the cloned token or <code>null</code> in case of a problem
   */
  private final AMacroResult clone(int iStart) {
    // The length is whatever remains after iStart, so the clone always runs to the end.
    return (clone(iStart, (int) (length()) - iStart));
  }
  /**
   * Returns a clone of the macro result from the given offset and length value
   * @param iOffset Offset start value, first position is <code>0</code>
   * @param iLength The amount of characters to return
   * @return Return the cloned token or <code>null</code> in case of a problem
   */
  public final AMacroResult clone(int iOffset, int iLength) {
    // Callers pass offsets relative to the temporary offset, and subclasses receive absolute
    // positions; for example, a temporary offset of 10 and iOffset 3 give 13.
    int iROffset = (int) (iOffset + mlOffsetTmp);
    // The length is clamped so the clone never asks for more than is left; with length() 20, a
    // real offset of 13 and iLength 50, the clone gets 7 characters.
    int iRLength = (int) (Math.min(iLength, length() - iROffset));
    return (cloneImpl(iROffset, iRLength));
  }
  /**
   * Returns a clone of the macro result from the given offset and length value
   * @param iOffset Offset start value, first position is <code>0</code>
   * @param iLength The amount of characters to return
   * @return Return the cloned token or <code>null</code> in case of a problem
   */
  public abstract AMacroResult cloneImpl(int iOffset, int iLength);
  /**
   * @see java.lang.AutoCloseable#close()
   */
  @Override
  public void close() { // NOSONAR
    // Nothing to release by default
  }
  /**
   * Creates a new token container instance that stores the given data XML document
   * @param el Element to handle
   * @return Return a new {@link MacroResultElement} instance or <code>null</code> in case of a problem
   */
  public static MacroResultElement createElementToken(Element el) {
    MacroResultElement token = new MacroResultElement(el);
    return (token);
  }
  /**
   * Creates a new token container instance that stores the given data in a newly temporary created file that
   * gets cleared by the operating system
   * @param strContent Content to handle
   * @return Return a new {@link MacroResultFile} instance or <code>null</code> in case of a problem
   */
  public static MacroResultFile createFileToken(String strContent) throws IOException {
    return (createFileToken(null, null, strContent));
  }
  /**
   * Creates a new token container instance that stores the given data in a newly temporary created file that
   * gets cleared by the operating system
   * @param file Path to a file to handle
   * @param cs Character set to setup
   * @return Return a new {@link MacroResultFile} instance or <code>null</code> in case of a problem
   */
  public static MacroResultFile createFileToken(File file, Charset cs) throws IOException {
    return (createFileToken(file, cs, null));
  }
  /**
   * Creates a new token container instance that stores the given data in a newly temporary created file that
   * gets cleared by the operating system
   * @param input Content to handle
   * @param cs Characterset to use for transformation
   * @param lOffset Offset to consider for the content to return, in characters
   * @param lLength Length of the content to consider, in characters
   * @return Return a new {@link MacroResultFile} instance or <code>null</code> in case of a problem
   * @throws IOException In case of a read/write error
   */
  public static MacroResultFile createFileToken(FileInputStream input, Charset cs, long lOffset, //NOSONAR
                                                long lLength) throws IOException { //NOSONAR
    // The temp file is created even when input is null, so a null stream still yields a token on
    // an empty file.
    Path path = Files.createTempFile("Corbit", "macro");
    // The buffer holds 100*8*1024 = 819200 characters.
    char[] rgc = new char[100*8*1024]; // Read buffer of 800K characters
    long lTotalRead = 0;
    long lRead = 0;
    if (input != null) {
      InputStreamReader channel = null;
      // A null charset falls back to the platform default for both the reader and the writer, so
      // the content is written in the same encoding it was read with.
      if (cs == null) {
        channel = new InputStreamReader(input);
      } else {
        channel = new InputStreamReader(input, cs);
      }
      OutputStreamWriter output = null;
      if (cs == null) {
        output = new OutputStreamWriter(new FileOutputStream(path.toFile(), false));
      } else {
        output = new OutputStreamWriter(new FileOutputStream(path.toFile(), false), cs);
      }
      // The offset is applied to the reader, so it counts characters, not bytes.
      channel.skip(lOffset);
      do {
        lRead = channel.read(rgc);
        if (lRead != -1) {
          // The last chunk is cut to the remaining length; with lLength 1000000, after one full
          // read of 819200 the next read writes only 180800 characters.
          output.write(new String(rgc, 0, (int) (Math.min(lLength - lTotalRead, lRead)))); //$NON-NLS-1$
          // The full read count is added, so the loop ends after the chunk that reaches lLength.
          lTotalRead += lRead;
        } else {
          break;
        }
      } while (lTotalRead < lLength);
      // Closing flushes the writer's buffer; without it the file may not hold all content when the
      // token reads it.
      output.close();
    }
    MacroResultFile token = new MacroResultFile(path, true, 0, -1, cs, -1);
    return (token);
  }
  /**
   * Creates a new token container instance that stores the given data in a newly temporary created file that
   * gets cleared by the operating system
   * @param file Path to a file to handle, if <code>null</code> a new file will be created
   * @param cs Character set to setup
   * @param strInitialContent The initial content to be stored to the file, made directly after creation
   * @return Return a new {@link MacroResultFile} instance or <code>null</code> in case of a problem
   */
  private static MacroResultFile createFileToken(File file, Charset cs, //NOSONAR
                                                String strInitialContent) throws IOException { //NOSONAR
    // A given file is used in place and is not copied.
    Path path = (file == null ? Files.createTempFile("Corbit", "macro") : file.toPath()); //$NON-NLS-1$ //$NON-NLS-2$
    // Without initial content the file is left untouched, so a caller's file keeps its content and
    // a new temp file stays empty.
    if (strInitialContent != null) {
      OutputStreamWriter output = null;
      if (cs == null) {
        // Opening with append false truncates any existing content first.
        output = new OutputStreamWriter(new FileOutputStream(path.toFile(), false));
      } else {
        output = new OutputStreamWriter(new FileOutputStream(path.toFile(), false), cs);
      }
      output.write(strInitialContent);
      output.close();
    }
    // The second argument is true only when the file was created here as a temp file.
    MacroResultFile token = new MacroResultFile(path, file == null, 0, -1, cs, -1);
    return (token);
  }
  /**
   * Creates a new token container instance that stores the given string
   * @param strContent Content to handle
   * @return Return a new {@link MacroResultString} instance or <code>null</code> in case of a problem
   */
  public static MacroResultString createStringToken(String strContent) {
    MacroResultString token = new MacroResultString(strContent);
    return (token);
  }
  /**
   * @see se.obmevo.bucket.IBucketItem#getBucketUID()
   */
  @Override
  public String getBucketUID() {
    // The UID is created lazily on first request and then kept, so repeated calls return the same
    // value.
    if (mstrUID == null) {
      mstrUID = UUID.randomUUID().toString();
    }
    return (mstrUID);    
  }
  /**
   * Returns the content of the token as UTF-8 encoded stream
   * @return Returns the stream of the token content
   * @throws Exception In case of a problem
   */
  public InputStream getStream() throws Exception {
    // The stream is always UTF-8 and builds the whole content in memory through toString.
    return new ByteArrayInputStream(toString().getBytes(Charset.forName("UTF-8")));
  }
  /**
   * Returns the position of the given token, searching from the given offset
   * @param strToken Token to search for
   * @param iOffset Offset to start the search from
   * @return Returns the position of the token
   */
  public int indexOf(String strToken, int iOffset) {
    int iROffset = (int) (iOffset + mlOffsetTmp);
    return indexOfImpl(strToken, iROffset);
  }
  /**
   * Returns the position of the given token, searching from the given offset
   * @param strToken Token to search for
   * @param iOffset Offset to start the search from
   * @return Returns the position of the token
   */
  protected abstract int indexOfImpl(String strToken, int iOffset);
  /**
   * Returns a flag if the content can be read from RAM
   * @return Returns <code>TRUE</code> if the content can be read from RAM, otherwise <code>FALSE</code>
   */
  public abstract boolean isReadableFromRAM();
  /**
   * Returns a flag if the content is stored in a file
   * @return Returns <code>TRUE</code> if the content is stored in a file, otherwise <code>FALSE</code>
   */
  public abstract boolean isStoredOnFile();
  /**
   * Returns a flag if the list can be only streamed
   * @return Returns <code>TRUE</code> if the list can be only streamed, otherwise <code>FALSE</code>
   */
  public abstract boolean isStreamedList();
  /**
   * @see java.lang.CharSequence#length()
   */
  public long length() {
    // A non-negative cached length is returned without the temporary offset being subtracted;
    // otherwise the length is recomputed on every call.
    if (mlLength >= 0) {
      return mlLength;
    } else {
      long lT = lengthImpl();
      return (lT - mlOffsetTmp);
    }
  }
  /**
   * @see java.lang.CharSequence#length()
   */
  protected abstract long lengthImpl();
  /**
   * Streams token lists
   * @param streamer Streamer that handles the single token information
   * @param iIndexOffset Offset value defining the index of the first parameter that is streamed
   * @return Returns the amount of streamed tokens
   * @throws Exception In case of a problem
   */
  public int streamList(MacroListStreamer streamer, final int iIndexOffset) throws Exception {
    // The base implementation streams nothing and reports 0 tokens.
    return (0);
  }
  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    try {
      // An IOException becomes an empty string so toString never throws; a read failure then looks
      // like empty content.
      return (toStringLimit(0, (int) (length()), ""));
    } catch (IOException e) {
      return ("");
    }
  }
  /**
   * Returns the class information of the token
   * @return Returns the token information as string, never <code>null</code>
   */
  public String toStringClassInfo() {
    StringBuffer str = new StringBuffer();
    // The output carries HTML markup and is meant for HTML logs.
    str.append("[").append("#<b>").append(getBucketUID()).append("</b>").append(" - ").append(this.getClass().getName());  //NOSONAR
    str.append("]");
    return (str.toString());
  }
  /**
   * Converts the current token value into a string that depends on the token type and also the given length and offset
   * @param iStart Offset start position
   * @param iEnd End position
   * @param strMaxExceedToken Token used to mark that the length limit has been exceeded, if <code>null</code> no token is used
   * @return Returns the token as string, never <code>null</code>
   */
  public String toStringLimit(int iStart, int iEnd, String strMaxExceedToken) throws IOException {
    // Exceeding is decided against the full length before iEnd is clamped, so the marker is added
    // only when content was cut off.
    boolean fExceed = (length() > iEnd);
    int iRStart = (int) (iStart + mlOffsetTmp);
    // iEnd is clamped to the length but, unlike iStart, is not shifted by the temporary offset.
    int iREnd = (int) (Math.min(iEnd, length()));
    // A null marker behaves like an empty one.
    return (toStringImpl(iRStart, iREnd) + ((fExceed && strMaxExceedToken != null) ? strMaxExceedToken : "")); //$NON-NLS-1$
  }
  /**
   * Converts the current token value into a string that depends on the token type and also the given length and offset
   * @param iStart Offset start position
   * @param iEnd End position
   * @return Returns the token as string, never <code>null</code>
   */
  protected abstract String toStringImpl(int iStart, int iEnd) throws IOException;
  //
  // Class variable
  
  /** Offset value used for temporary offset tasks, this is useful for parsing and also partial handling */
  private long mlOffsetTmp = 0;
  /** Cached length that is used, after it has been calculated the first time */
  private long mlLength = -1;
  /** Unique object identifier for this bucket item entry */
  protected String mstrUID;
}
