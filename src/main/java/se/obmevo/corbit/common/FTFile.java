/*
 * Wraps either a local java.io.File or a remote LFtpFile behind one file-item interface. Nearly
 * every method checks getFTPFile first and delegates to it, and only otherwise works on the local
 * file. Size and modification time are captured once, either at construction or from XML. toXML
 * and fromXML round-trip both kinds: an ftpSource flag with the FTP element nested inside, or
 * path, lastMod and size children. One output stream at a time is cached in moutput: outputStream
 * closes any earlier one, and writeFile clears it after use.
 */
package se.obmevo.corbit.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.FileItemLocalListener;
import se.obmevo.IFileItem;
import se.obmevo.core.LUtil;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.util.OSUtil;
import se.obmevo.util.StringUtil;

@SuppressWarnings("nls")
public class FTFile implements IFileTrainFileItem {

	private static final long serialVersionUID = 1L;

	/**
	 * When set, this takes precedence over the FTP file's own path-from-root. A local item without
	 * it reports "".
	 */
	public String mstrPathFromRoot;
	/**
	 * Like the other transient fields, this is skipped by default Java serialization. A
	 * deserialized item therefore keeps only id, size, timestamp and path-from-root, and needs
	 * fromXML to get its backing file again.
	 */
	private transient OutputStream moutput;
	private transient File mfile;
	private transient LFtpFile mfileFTP;
	/**
	 * Created lazily by getObjectID and then kept, so toXML and fromXML carry the same id across a
	 * round trip.
	 */
	private String mstrObjectID;
	/**
	 * Snapshot returned by getLength; fileSize asks the file each time instead.
	 */
	private long mlSize;
	/**
	 * Modification time captured the same way; getLastModified returns it while lastModified asks
	 * the file itself.
	 */
	private long mlLastModified;

	/**
	 * Leaves both backing fields unset; fromXML fills them in, and until then the delegating
	 * methods have no file to work on.
	 */
	public FTFile() {
		// for serialization
	}

	/**
	 * Only the length is captured, because getLastModified asks the FTP file directly whenever one
	 * is present.
	 */
	public FTFile(final LFtpFile fileFTP) {
		mfileFTP = fileFTP;
		mlSize = getFTPFile().getLength();
	}

	/**
	 * Creates a file item for a child of the parent
	 * 
	 * @param fileParent the parent
	 * @param strChild the name of the file
	 */
	public FTFile(final File fileParent, final String strChild) {
		this(new File(fileParent, strChild));
	}

	/**
	 * Creates a file item for a child of the parent path
	 * 
	 * @param strParent the path of the parent
	 * @param strChild the name of the file
	 */
	public FTFile(final String strParent, final String strChild) {
		this(new File(strParent, strChild));
	}

	/**
	 * Creates a file item for a path
	 * 
	 * @param strPath the path of the file
	 */
	public FTFile(final String strPath) {
		this(new File(strPath));
	}

	/**
	 * java.io.File reports 0 for both length and lastModified when the path does not exist, so a
	 * missing file gets size 0 and time 0.
	 */
	public FTFile(final File file) {
		mfile = file;
		mlSize = file.length();
		mlLastModified = file.lastModified();
	}

	public void addLocalFileListener(final FileItemLocalListener listener) {
	}

	@Override
	public FTFile appendFileName(final String strFileName) {
		if (getFTPFile() != null) {
			return new FTFile(getFTPFile().appendFileName(strFileName));
		}

		return new FTFile(getPath(), strFileName);
	}

	public boolean canExecute() {
		if (getFTPFile() != null) {
			return getFTPFile().canExecute();
		}

		return getFile().canExecute();
	}

	@Override
	public boolean canRead() {
		if (getFTPFile() != null) {
			return getFTPFile().canRead();
		}

		return getFile().canRead();
	}

	@Override
	public boolean canWrite() {
		if (getFTPFile() != null) {
			return getFTPFile().canWrite();
		}

		return getFile().canWrite();
	}

	/**
	 * Flush and close each sit in their own try, so a failing flush still lets close run. The
	 * field is cleared either way.
	 */
	public void closeOutputStream() {
		if (moutput != null) {
			try {
				moutput.flush();
			}
			catch (final Exception e) {
			}

			try {
				moutput.close();
			}
			catch (final Exception e) {
			}
		}

		moutput = null;
	}

	@Override
	public FTFile copyWithFileName(final String strName) {
		if (getFTPFile() != null) {
			return new FTFile((LFtpFile) getFTPFile().copyWithFileName(strName));
		}

		return new FTFile(getParentFile(), strName);
	}

	@Override
	public FTFile copyWithParent() {
		if (getFTPFile() != null) {
			return new FTFile((LFtpFile) getFTPFile().copyWithParent());
		}

		return new FTFile(getParentFile().getPath());
	}

	@Override
	public FTFile copyWithParentFilePath(final String strPath) {
		// Always builds a local item. A directory moves to the new path itself; a file keeps its
		// name under it, so "/x/a.txt" with "/y" gives "/y/a.txt".
		return new FTFile(new File(strPath, isDirectory() ? "" : getFileName()).getPath());
	}

	@Override
	public FTFile copyWithParentFilePathAndName(final String strPath, final String strFileName) {
		// A null or empty name makes the result point at strPath itself.
		return new FTFile((strFileName != null && strFileName.length() > 0 ? new File(strPath, strFileName) : new File(strPath)).getPath());
	}

	private FileOutputStream createOutputStream(final File file, final boolean fAppend) throws FileNotFoundException {
		// refuse paths with too few letters, as they are likely erroneous
		if (LUtil.getAlphaCharacterCount(file == null ? "" : file.getPath(), 3) < 3) {
			throw new FileNotFoundException("creation of output stream prevented due to possible error for path " + file);
		}

		return new FileOutputStream(file, fAppend);
	}

	/**
	 * Deletes the file returns true if the file could be deleted
	 */
	public boolean deleteFile() throws IOException {
		if (getFTPFile() != null) {
			return getFTPFile().deleteFile();
		}

		return LUtil.delete(getFile(), null);
	}

	/**
	 * Only an FTP-backed item has anything to fetch; for a local item this does nothing.
	 */
	public void ensureLocalFile() throws IOException {
		if (getFTPFile() != null) {
			getFTPFile().ensureLocalFile();
		}
	}

	@Override
	public boolean fileExists() {
		if (getFTPFile() != null) {
			return getFTPFile().fileExists();
		}

		return getFile().exists();
	}

	@Override
	public long fileSize() {
		if (getFTPFile() != null) {
			return getFTPFile().fileSize();
		}

		return getFile().length();
	}

	@Override
	public void fromXML(final Element elRoot) {
		String strObjectID = null;
		String strFTPSource = null;

		try {
			strObjectID = (String) LUtil.getXPathResult(elRoot, "./@object-id", null, XPathConstants.STRING);
		}
		catch (XPathExpressionException | IllegalArgumentException e) {
		}

		try {
			strFTPSource = (String) LUtil.getXPathResult(elRoot, "./@ftpSource", null, XPathConstants.STRING);
		}
		catch (XPathExpressionException | IllegalArgumentException e) {
		}

		// An empty id is ignored so the lazily generated one in getObjectID can still apply.
		if (strObjectID != null && !strObjectID.isEmpty()) {
			setObjectID(strObjectID);
		}

		// Only the exact string "true" selects the FTP branch; a missing attribute reads as a
		// local file.
		if ("true".equals(strFTPSource)) {
			mfileFTP = new LFtpFile();

			try {
				// The FTP state is read from the first child element, which is where toXML appends
				// it.
				mfileFTP.fromXML((Element) LUtil.getXPathResult(elRoot, "./*[1]", null, XPathConstants.NODE));
				mlSize = mfileFTP.getLength();
			}
			catch (XPathExpressionException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else {
			// Any failure while reading path, size or lastMod is ignored; the file then stays unset or
			// the values keep their previous ones.
			try {
				// On Linux and macOS the stored path is passed through StringUtil.slashify before
				// use; on other systems it is used as read.
				if (OSUtil.isLinux() || OSUtil.isMacOSX()) {
					String strPath = (String) LUtil.getXPathResult(elRoot, "./path", null, XPathConstants.STRING);
					strPath = StringUtil.slashify(strPath);
					mfile = new File(strPath);
				}
				else {
					mfile = new File((String) LUtil.getXPathResult(elRoot, "./path", null, XPathConstants.STRING));
				}
				// Size is parsed before lastMod, so a bad size also skips lastMod, while mfile has
				// already been set.
				mlSize = Long.parseLong((String) LUtil.getXPathResult(elRoot, "./size", null, XPathConstants.STRING));
				mlLastModified = Long.parseLong((String) LUtil.getXPathResult(elRoot, "./lastMod", null, XPathConstants.STRING));
			}
			catch (final Exception e) {
			}

			try {
				// Read in its own try, so a missing fromRoot attribute does not undo path, size or
				// lastMod.
				setPathFromRoot((String) LUtil.getXPathResult(elRoot, "./path/@fromRoot", null, XPathConstants.STRING));
			}
			catch (final Exception e) {
			}
		}
	}

	@Override
	public FTFile getCopy() {
		if (getFTPFile() != null) {
			return new FTFile(getFTPFile());
		}

		return new FTFile(getPath());
	}

	/**
	 * Returns the java file object for the file
	 * 
	 * @return the java file object for the file
	 */
	public File getFile() {
		return mfile;
	}

	@Override
	public String getFileName() {
		return getName();
	}

	@Override
	public String getFilePath() {
		if (getFTPFile() != null) {
			return getFTPFile().getFilePath();
		}

		// Backslashes become forward slashes, e.g. "C:\dir\a.txt" becomes "C:/dir/a.txt".
		return getPath().replaceAll("[\\\\]", "/");
	}

	public LFtpFile getFTPFile() {
		return mfileFTP;
	}

	@Override
	public long getLastModified() {
		return getFTPFile() != null ? getFTPFile().getLastModified() : mlLastModified;
	}

	public long getLength() {
		return mlSize;
	}

	@Override
	public File getLocalFile() {
		if (getFTPFile() != null) {
			return getFTPFile().getLocalFile();
		}

		return getFile();
	}

	@Override
	public String getName() {
		if (getFTPFile() != null) {
			return getFTPFile().getName();
		}
		return getFile().getName();
	}

	@Override
	public String getObjectID() {
		// The generated id joins "File ", the file path, "-" and a random UUID, and is fixed from
		// then on.
		if (mstrObjectID == null) {
			mstrObjectID = "File " + getFilePath() + "-" + UUID.randomUUID().toString();
		}

		return mstrObjectID;
	}

	public File getParentFile() {
		// A bare name such as "a.txt" has no parent, so the absolute form is used, which yields
		// the working directory.
		return getFile().getParentFile() != null ? getFile().getParentFile() : getFile().getAbsoluteFile().getParentFile();
	}

	@Override
	public String getParentFileName() {
		if (getFTPFile() != null) {
			return getFTPFile().getParentFileName();
		}

		return getParentFile() == null ? null : getParentFile().getName();
	}

	@Override
	public String getParentFilePath() {
		if (getFTPFile() != null) {
			return getFTPFile().getParentFilePath();
		}

		return getParentFile().getPath();
	}

	public String getPath() {
		if (getFTPFile() != null) {
			return getFTPFile().getFilePath();
		}

		return getFile().getPath();
	}

	/**
	 * Precedence: an explicitly set value, then the FTP file's value, and "" for a local item.
	 */
	public String getPathFromRoot() {
		if (mstrPathFromRoot != null) {
			return mstrPathFromRoot;
		}

		if (getFTPFile() != null) {
			return getFTPFile().getPathFromRoot();
		}

		return "";
	}

	public boolean hasLocalFile() {
		return fileExists();
	}

	/**
	 * Generates a input stream for the file
	 * 
	 * @return the input stream for the file
	 */
	public InputStream inputStream() {
		if (getFTPFile() != null) {
			return getFTPFile().inputStream();
		}

		if (isFile() && fileExists()) {
			try {
				return new FileInputStream(getFile());
			}
			catch (final FileNotFoundException e) {
				LUtil.log(Level.SEVERE, "Could not create input stream for " + this, e);
				return null;
			}
		}

		return null;
	}

	@Override
	public boolean isDirectory() {
		if (getFTPFile() != null) {
			return getFTPFile().isDirectory();
		}

		return getFile().isDirectory();
	}

	public boolean isFile() {
		if (getFTPFile() != null) {
			return getFTPFile().isFile();
		}

		return getFile().isFile();
	}

	public boolean isHidden() {
		if (getFTPFile() != null) {
			return getFTPFile().isHidden();
		}

		return LUtil.isHidden(getFile());
	}

	@Override
	public boolean isInCloud() {
		return false;
	}

	public boolean isSameFile(final IFileItem file) {
		// FTFile does not override equals, so this first step is object identity. After that, only
		// two local items can match, by comparing absolute paths: "a.txt" run from /data equals
		// "/data/a.txt". Two distinct FTP-backed items never match.
		if (equals(file)) {
			return true;
		}

		if (file instanceof FTFile && getFTPFile() == null && ((FTFile) file).getFTPFile() == null && getFile() != null && ((FTFile) file).getFile() != null) {
			return getFile().getAbsoluteFile().equals(((FTFile) file).getFile().getAbsoluteFile());
		}

		return false;
	}

	@Override
	public boolean isWeakReference() {
		return false;
	}

	@Override
	public long lastModified() {
		if (getFTPFile() != null) {
			return getFTPFile().lastModified();
		}
		return getFile().lastModified();
	}

	public String[] listFileNames() throws IOException {
		if (getFTPFile() != null) {
			return getFTPFile().listFileNames();
		}

		// With neither backing set, the result is an empty array.
		if (getFile() != null) {
			return LUtil.listFileNames(getFile());
		}

		return new String[0];
	}

	public IFileItem[] listFiles() {
		if (getFTPFile() != null) {
			return getFTPFile().listFiles();
		}

		if (getFile() != null) {
			final List<Path> lstEntry = new ArrayList<>();
			final Path dir = getFile().toPath();

			// Entries are collected first and wrapped afterwards, in the order the directory
			// stream yields them, without sorting. On an IOException the trace is printed and
			// whatever was collected so far is returned, possibly nothing.
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {

				for (final Path path : stream) {

					lstEntry.add(path);

				}

			}
			catch (final IOException e) {
				e.printStackTrace();
			}

			final IFileItem[] rgData = new IFileItem[lstEntry.size()];
			int i = 0;

			for (final Path path : lstEntry) {

				rgData[i++] = new FTFile(path.toFile());

			}
			return rgData;
		}

		return new IFileItem[0];
	}

	@Override
	public boolean mkdirs() {
		if (getFTPFile() != null) {
			return getFTPFile().mkdirs();
		}
		else {
			return getFile().mkdirs();
		}
	}

	/**
	 * Generates a writable output stream for the file. The stream is cached as the moutput in the class
	 * 
	 * @param fAppend
	 * @return the outputstream
	 * @throws IOException if the stream could not be created
	 */
	public OutputStream outputStream(final boolean fAppend) throws IOException {
		// Any cached stream is closed first, so at most one stream per item stays open through
		// this field.
		if (moutput != null) {
			closeOutputStream();
		}

		try {
			if (getFTPFile() != null) {
				moutput = getFTPFile().outputStream(fAppend);
			}
			else {
				moutput = createOutputStream(getFile(), fAppend);
			}
		}
		catch (final Exception e) {
			moutput = null;
			LUtil.log(Level.SEVERE, "Could not create output stream for " + this, e);
		}

		if (moutput == null) {
			throw new IOException("Could not create output stream for " + toString());
		}

		return moutput;
	}

	public void removeLocalFileListener(final FileItemLocalListener listener) {
	}

	/**
	 * Renames the file. A local file is only renamed to a target that is not in the cloud
	 */
	public boolean renameTo(final IFileItem file) {
		// The FTP file decides for every target. A local file returns false when the target is in
		// the cloud or when File.renameTo fails.
		if (getFTPFile() != null) {
			return getFTPFile().renameTo(file);
		}

		if (!file.isInCloud()) {
			if (getFile().renameTo(file.getLocalFile())) {
				return true;
			}
		}

		return false;
	}

	public void setLastModifiedTime(final long time) {
		if (getFTPFile() != null) {
			getFTPFile().setLastModifiedTime(time);
		}
		else {
			// The boolean result of File.setLastModified is not checked.
			getFile().setLastModified(time);
		}
	}

	@Override
	public void setObjectID(final String strObjectID) {
		mstrObjectID = strObjectID;
	}

	public void setPathFromRoot(final String strPathFromRoot) {
		mstrPathFromRoot = strPathFromRoot;
	}

	@Override
	public String toString() {
		return "[File] " + getFilePath();
	}

	@Override
	public Element toXML() throws IOException {
		Element elTmp = null;
		final Document doc = LUtil.getEmptyDocument("FTFile");
		final Element elRoot = doc.getDocumentElement();

		// May create the object id at this point, so the serialized form always carries one.
		elRoot.setAttribute("object-id", getObjectID());

		if (getFTPFile() != null) {
			elRoot.setAttribute("ftpSource", "true");
			// adoptNode moves the FTP element, which belongs to another document, into this one
			// before appending.
			elRoot.appendChild(elRoot.getOwnerDocument().adoptNode(getFTPFile().toXML()));
		}
		else {
			elTmp = doc.createElement("path");
			elTmp.setAttribute("fromRoot", getPathFromRoot() == null ? "" : getPathFromRoot());
			elTmp.appendChild(doc.createTextNode(getPath()));
			elRoot.appendChild(elTmp);

			elTmp = doc.createElement("lastMod");
			elTmp.appendChild(doc.createTextNode("" + getLastModified()));
			elRoot.appendChild(elTmp);

			elTmp = doc.createElement("size");
			elTmp.appendChild(doc.createTextNode("" + getLength()));
			elRoot.appendChild(elTmp);
		}

		return elRoot;
	}

	/**
	 * Copies the whole input into a new non-append output stream and returns the number of bytes
	 * written. The input stream is not closed here, so it stays the caller's to close.
	 */
	public long writeFile(final InputStream input) throws IOException {
		OutputStream output = null;
		byte[] rgb = null;
		boolean fRun = true;
		int iRead = 0;
		long lTot = 0;

		output = outputStream(false);
		// A buffer of 1,024,000 bytes, so a 2,500,000-byte input needs at least three reads:
		// 1,024,000, 1,024,000 and 476,000 at most.
		rgb = new byte[1024 * 1000];

		while (fRun) {
			// read the buffer
			iRead = input.read(rgb);

			if (iRead != -1) {
				lTot += iRead;
				output.write(rgb, 0, iRead);
			}
			else {
				fRun = false;
				break;
			}
		}

		try {
			output.flush();
		}
		finally {
			// moutput is cleared before closing so a later closeOutputStream or outputStream call
			// does not touch this finished stream.
			moutput = null;
			output.close();
		}

		// free resources
		output = null;
		rgb = null;

		return lTot;
	}
}
