package se.obmevo.corbit.common.macro;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.core.LUtil;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.FileUtil;
import se.obmevo.util.StringUtil;

/**
 * A part backed by a range of a file's text, given as an offset and a length. Offset and length are
 * in characters of the text decoded with the part's charset.
 */
public class MacroResultFile extends AMacroResult {
	private static final long serialVersionUID = 1L;

	public MacroResultFile() {

	}

	protected MacroResultFile(Path path, boolean fDelete, long lOffset, long lLength, Charset cs, long lChars) {
		mpath = path;
		mfDelete = fDelete;
		mcs = cs;
		mlChars = lChars;
		
		setOffset(lOffset, lLength);
	
		mstrID = new StringBuilder(path.toString())
				.append(CommonUtil.getTime(" HH:mm:ss ")).append(System.currentTimeMillis())
				.toString();
		
	}
	@Override
	public MacroResultFile cloneImpl(int iOffset, int iLength) {
		// The new offset is relative to this part's own offset, so the clone addresses the same
		// file region. It is handed the file's character count, so the file is not counted again,
		// and shares the count of open parts on the file, so the file is deleted only when the last
		// of them is closed.
		MacroResultFile file = new MacroResultFile(getPath(), isDeleteOnFinalize(), getOffset()+iOffset, iLength, mcs, mlChars);
		file.mcountOpen = mcountOpen;
		mcountOpen.incrementAndGet();
		return file;
	}


	@Override
	public void close() {
		// Files flagged deleteOnFinalize are removed when the last open part on them is closed.
		if (isDeleteOnFinalize() && !mfClosed) {
			mfClosed = true;
			if (mcountOpen.decrementAndGet() <= 0)
				FileUtil.delete(getPath());
		}
		super.close();
	}

	public void deserializeValue(Element elXML) {
		try {
			mstrUID = (String) LUtil.getXPathResult(elXML, "./@uid", null, XPathConstants.STRING);
		} catch (XPathExpressionException | IllegalArgumentException e) {
		}

		try {
			mpath = Paths.get((String) LUtil.getXPathResult(elXML, "./@path", null, XPathConstants.STRING));
			// Any value other than exactly "true" reads as false.
			mfDelete = "true".equals(LUtil.getXPathResult(elXML, "./@deleteOnFinalize", null, XPathConstants.STRING));
			String strCs = (String) LUtil.getXPathResult(elXML, "./@charset", null, XPathConstants.STRING);
			if (strCs != null && !strCs.isEmpty())
				mcs = Charset.forName(strCs);
			mstrID = new StringBuilder(String.valueOf(mpath == null ? StringUtil.formatXML(elXML) : mpath.toString()))
					.append(CommonUtil.getTime(" HH:mm:ss ")).append(System.currentTimeMillis()).toString();
			// A missing or non-numeric attribute throws NumberFormatException, an
			// IllegalArgumentException. It is caught and logged below, after path and flag have
			// already been set.
			long iOffset = Long.parseLong((String) LUtil.getXPathResult(elXML, "./@offset", null, XPathConstants.STRING));
			long iLength = Long.parseLong((String) LUtil.getXPathResult(elXML, "./@length", null, XPathConstants.STRING));
			setOffset(iOffset, iLength);
			
		} catch (XPathExpressionException | IllegalArgumentException | TransformerException e) {
			if (LUtil.isLogging(Level.SEVERE)) {
				try {
					LUtil.log(Level.SEVERE, new StringBuilder("Could not deserialize macro file item<br />")
					.append(LUtil.string2safeXMLLog(LUtil.formatXML(elXML))).toString(), e);
				} catch (TransformerException ex) {
					LUtil.log(Level.SEVERE, "Could not deserialize macro file item", e);
				}
			}
		}
	}

	protected long getOffset() {
		return mlOffset;
	}

	public Path getPath() {
		return mpath;
	}

	@Override
	public InputStream getStream() throws FileNotFoundException {
		return new FileInputStream(getPath().toFile());
	}

	@Override
	protected int indexOfImpl(String strToken, int iOffset) {
		int iTokenL = strToken.length();
		int iMinL = iTokenL * 2;
		// The chunk size is at least 300 Ki chars, or twice the token length if that is larger. For a
		// token of 10 chars the chunk is 307200 chars.
		char[] rgc = new char[Math.max(iMinL, 300 * 1024)];
		String strT = null;
		int iRead = -1;
		long pos = 0;
		int iIndex = -1;
		int iKeep = 0;
		// Character position in the decoded text where the search starts, and where the range ends.
		long lStart = iOffset + getOffset();
		long lEnd = getOffset() + lengthImpl();

		try (InputStreamReader input = getReader();) {
			// pos is the character position of rgc[0].
			pos = input.skip(lStart);
			// The search is bounded by both the file end and the end of this part's range.
			while (pos + iKeep < lEnd) {
				iRead = input.read(rgc, iKeep, (int) Math.min(rgc.length - iKeep, lEnd - pos - iKeep));
				if (iRead == -1)
					break;
				else {
					iRead += iKeep;
					strT = new String(rgc, 0, iRead);
					iIndex = strT.indexOf(strToken);
					if (iIndex != -1) {
						pos += iIndex;
						break;
					} else {
						// The token may straddle the chunk border,
						// so keep the last iTokenL-1 chars in front of the next read
						iKeep = Math.min(iTokenL - 1, iRead);
						// Example: after reading 1000 chars from pos 0 with a token of length 5,
						// chars 996-999 are kept and the next read appends after them. A token
						// that begins in those 4 chars is then seen whole.
						System.arraycopy(rgc, iRead - iKeep, rgc, 0, iKeep);
						pos += iRead - iKeep;
					}

				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		rgc = null;
		strT = null;

		// The result is the distance from the part start, not a file position.
		return (int) (iIndex == -1 ? -1 : pos - getOffset());
	}

	private boolean isDeleteOnFinalize() {
		return mfDelete;
	}

	@Override
	public boolean isReadableFromRAM() {
		// Only delete-on-close files report true, so the container's indexOf searches those and
		// skips the others.
		return isDeleteOnFinalize();
	}

	@Override
	public boolean isStoredOnFile() {
		return true;
	}

	@Override
	public boolean isStreamedList() {
		return false;
	}

	@Override
	protected long lengthImpl() {
		
		return mlLength;
	}

	public Element serializeValue() throws IOException {
		if (getPath() == null)
			return null;

		Document doc = LUtil.getEmptyDocument("macroTokenFile");

		doc.getDocumentElement().setAttribute("uid", getBucketUID());
		doc.getDocumentElement().setAttribute("path", getPath().toFile().getPath());
		doc.getDocumentElement().setAttribute("deleteOnFinalize", isDeleteOnFinalize() ? "true" : "false");
		doc.getDocumentElement().setAttribute("offset", ""+getOffset());
		// The stored length is the resolved one, so deserializing restores the same range.
		doc.getDocumentElement().setAttribute("length", ""+lengthImpl());
		if (mcs != null)
			doc.getDocumentElement().setAttribute("charset", mcs.name());
		

		return doc.getDocumentElement();
	}

	/**
	 * Requires mpath to be set first. The offset is clamped to 0 or more. A negative length means
	 * up to the end of the file. Otherwise the length is capped at the characters left. For a
	 * 100-character file at offset 30, both -1 and 90 give 70. The file's characters are counted
	 * once, on the first call.
	 */
	public void setOffset(long lOffset, long lLength) {
		if (mlChars < 0) {
			mlChars = 0;
			try (InputStreamReader input = getReader();) {
				mlChars = input.skip(Long.MAX_VALUE);
			} catch (IOException e) {
			}
		}
		mlOffset = Math.max(0, lOffset);
		mlLength = lLength < 0 ? (mlChars-mlOffset) : Math.min(lLength, mlChars-lOffset);
	}

	private InputStreamReader getReader() throws FileNotFoundException {
		return new InputStreamReader(getStream(), mcs == null ? Charset.defaultCharset() : mcs);
	}

	@Override
	protected String toStringImpl(int iStart, int iEnd) throws IOException {
		char[] buf = new char[iEnd - iStart];
		// Skip to offset + iStart
		try (InputStreamReader input = getReader();) {
			// skip counts decoded characters, using the part's charset.
			input.skip(getOffset() + iStart);
			input.read(buf, 0, buf.length);
		}

		return new String(buf);
	}

	private long mlOffset = 0;
	private long mlLength = -1;
	
	/**
	 * Copies the whole file regardless of offset and length. It decodes with the default charset
	 * and re-encodes with cs, one char at a time.
	 */
	public void writeToFile(Path path, Charset cs, boolean fAppend) throws IOException {
		int i;
		InputStreamReader input = new InputStreamReader(getStream());
		OutputStreamWriter output = new OutputStreamWriter(new FileOutputStream(path.toFile(), fAppend), cs);

		while ((i = input.read()) != -1)
			output.write(i);

		input.close();
		output.close();
		output = null;
	}


	private Path mpath;
	private boolean mfDelete;
	private boolean mfClosed;
	private AtomicInteger mcountOpen = new AtomicInteger(1);
	private String mstrID;
	private Charset mcs;
	private long mlChars = -1;
	
}
