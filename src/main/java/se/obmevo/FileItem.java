/*
 * Implements IFileItem on top of java.io.File for local paths. Every path-building method returns
 * a new FileItem, so an item never changes once made. Path strings handed out use '/' even on
 * Windows, and parent lookups fall back to the absolute path when the stored path has no folder
 * part.
 */
package se.obmevo;

import java.io.File;

/**
 * A file item for a local file or folder.
 */
public class FileItem implements IFileItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Final: operations that would move to another path create a new item instead.
	 */
	private final File mfile;

	public FileItem(final File file) {
		mfile = file;
	}

	public FileItem(final File fileParent, final String strChild) {
		this(new File(fileParent, strChild));
	}

	public FileItem(final String strPath) {
		this(new File(strPath));
	}

	@Override
	public FileItem appendFileName(final String strFileName) {
		// The File(parent, child) constructor also accepts a relative path such as "a/b.txt" as
		// the child.
		return new FileItem(mfile, strFileName);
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
		// When the path has no folder part, the parent is null and File treats the call like new
		// File(strName), so the result also has no folder part.
		return new FileItem(mfile.getParentFile(), strName);
	}

	/**
	 * @return the parent folder; for a name without folder part, the current folder; the root
	 *         for itself
	 */
	@Override
	public FileItem copyWithParent() {
		final File fileParent = getParentFile();

		// The parent is null only for a root, so copying the root's parent gives the root itself.
		return new FileItem(fileParent == null ? mfile : fileParent);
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
		// Example: for "a.txt", getParentFile() is null, so the parent comes from the absolute
		// path and is the current working folder.
		return mfile.getParentFile() != null ? mfile.getParentFile() : mfile.getAbsoluteFile().getParentFile();
	}

	@Override
	public String getFileName() {
		return mfile.getName();
	}

	@Override
	public String getFilePath() {
		// Backslashes become '/', so paths compare and join the same way on every platform.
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

		// The parent is null only for a root, which then reports "" as its parent name and path.
		return fileParent == null ? "" : fileParent.getName();
	}

	@Override
	public String getParentFilePath() {
		final File fileParent = getParentFile();

		return fileParent == null ? "" : fileParent.getPath().replace('\\', '/');
	}

	@Override
	public boolean isDirectory() {
		return mfile.isDirectory();
	}

	@Override
	public long lastModified() {
		return mfile.lastModified();
	}

	@Override
	public boolean mkdirs() {
		return mfile.mkdirs();
	}

	@Override
	public String toString() {
		return getFilePath();
	}
}
