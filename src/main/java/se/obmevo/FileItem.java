package se.obmevo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A file item for a local file or folder.
 */
public class FileItem implements IFileItem {

	private static final long serialVersionUID = 1L;

	private final File mfile;
	private String mstrPathFromRoot;

	public FileItem(final File file) {
		mfile = file;
	}

	public FileItem(final File fileParent, final String strChild) {
		this(new File(fileParent, strChild));
	}

	public FileItem(final String strPath) {
		this(new File(strPath));
	}

	public FileItem(final String strParent, final String strChild) {
		this(new File(strParent, strChild));
	}

	@Override
	public FileItem appendFileName(final String strFileName) {
		return new FileItem(mfile, strFileName);
	}

	@Override
	public boolean canExecute() {
		return mfile.canExecute();
	}

	@Override
	public boolean canRead() {
		return mfile.canRead();
	}

	@Override
	public boolean canWrite() {
		return mfile.canWrite();
	}

	@Override
	public FileItem copyWithFileName(final String strName) {
		return new FileItem(mfile.getParentFile(), strName);
	}

	/**
	 * @return the parent folder; for a name without folder part, the current folder; the root
	 *         for itself
	 */
	@Override
	public FileItem copyWithParent() {
		final File fileParent = getParentFile();

		return new FileItem(fileParent == null ? mfile : fileParent);
	}

	/**
	 * Deletes a file or an empty folder.
	 */
	@Override
	public boolean deleteFile() throws IOException {
		return Files.deleteIfExists(mfile.toPath());
	}

	@Override
	public void ensureLocalFile() throws IOException {
		// a local file is its own local copy
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof FileItem && ((FileItem) o).mfile.equals(mfile);
	}

	@Override
	public boolean fileExists() {
		return mfile.exists();
	}

	@Override
	public long fileSize() {
		return mfile.length();
	}

	/**
	 * @return the parent folder, taken from the absolute path when the path has no folder part
	 */
	private File getParentFile() {
		return mfile.getParentFile() != null ? mfile.getParentFile() : mfile.getAbsoluteFile().getParentFile();
	}

	@Override
	public String getFileName() {
		return mfile.getName();
	}

	@Override
	public String getFilePath() {
		return mfile.getPath().replace('\\', '/');
	}

	@Override
	public File getLocalFile() {
		return mfile;
	}

	@Override
	public String getName() {
		return mfile.getName();
	}

	@Override
	public String getParentFileName() {
		final File fileParent = getParentFile();

		return fileParent == null ? "" : fileParent.getName();
	}

	@Override
	public String getParentFilePath() {
		final File fileParent = getParentFile();

		return fileParent == null ? "" : fileParent.getPath().replace('\\', '/');
	}

	@Override
	public String getPathFromRoot() {
		return mstrPathFromRoot == null ? "" : mstrPathFromRoot;
	}

	@Override
	public int hashCode() {
		return mfile.hashCode();
	}

	/**
	 * @return a stream of the file, null for a folder or a file that cannot be opened
	 */
	@Override
	public InputStream inputStream() {
		if (mfile.isFile()) {
			try {
				return new FileInputStream(mfile);
			}
			catch (final IOException e) {
				return null;
			}
		}

		return null;
	}

	@Override
	public boolean isDirectory() {
		return mfile.isDirectory();
	}

	@Override
	public boolean isFile() {
		return mfile.isFile();
	}

	@Override
	public boolean isHidden() {
		return mfile.isHidden();
	}

	@Override
	public long lastModified() {
		return mfile.lastModified();
	}

	@Override
	public String[] listFileNames() throws IOException {
		final String[] rgstr = mfile.list();

		if (rgstr == null && mfile.isDirectory()) {
			throw new IOException("Could not list " + getFilePath());
		}

		return rgstr == null ? new String[0] : rgstr;
	}

	@Override
	public IFileItem[] listFiles() {
		final File[] rgfile = mfile.listFiles();
		final IFileItem[] rgItem = new IFileItem[rgfile == null ? 0 : rgfile.length];

		for (int i = 0; i < rgItem.length; i++) {
			rgItem[i] = new FileItem(rgfile[i]);
		}

		return rgItem;
	}

	@Override
	public boolean mkdirs() {
		return mfile.mkdirs();
	}

	@Override
	public OutputStream outputStream(final boolean fAppend) throws IOException {
		return new FileOutputStream(mfile, fAppend);
	}

	@Override
	public boolean renameTo(final IFileItem file) {
		return !file.isInCloud() && mfile.renameTo(file.getLocalFile());
	}

	@Override
	public void setLastModifiedTime(final long lTime) {
		mfile.setLastModified(lTime);
	}

	/**
	 * @param strPathFromRoot the folders between the source root and the item
	 */
	public void setPathFromRoot(final String strPathFromRoot) {
		mstrPathFromRoot = strPathFromRoot;
	}

	@Override
	public String toString() {
		return getFilePath();
	}
}
