/*
 * Describes a file or folder handle with path helpers that return new items, plus file system
 * queries that ask the file system at the moment of the call. The default methods build new local
 * FileItem objects or derive items from copyWithFileName. Remote items therefore become local ones
 * when they go through these defaults.
 */
package se.obmevo;

import java.io.File;
import java.io.Serializable;

/**
 * A handle on a file or folder, local or remote. Paths use '/' as separator.
 */
public interface IFileItem extends Serializable {

	/**
	 * @param strFileName a name or relative path ("a/b.txt") below this item
	 * @return the child item
	 */
	public IFileItem appendFileName(String strFileName);

	public boolean canRead();

	public boolean canWrite();

	/**
	 * @param strName the new name
	 * @return an item for the name in the same folder
	 */
	public IFileItem copyWithFileName(String strName);

	/**
	 * @return an item for the parent folder
	 */
	public IFileItem copyWithParent();

	/**
	 * A file keeps its name under the given folder, a folder becomes that folder. The result is a
	 * local item.
	 */
	public default IFileItem copyWithParentFilePath(final String strPath) {
		// For a folder, File(strPath, "") resolves to strPath itself. For a file, its name is
		// placed under strPath. Example: "b.txt" with "/out" gives "/out/b.txt".
		return new FileItem(new File(strPath, isDirectory() ? "" : getFileName()).getPath());
	}

	/**
	 * A null or empty name gives an item for the folder itself. The result is a local item.
	 */
	public default IFileItem copyWithParentFilePathAndName(final String strPath, final String strFileName) {
		// Checks length so that an empty name gives the folder itself, not a child with an empty
		// name.
		return new FileItem(strFileName != null && strFileName.length() > 0 ? new File(strPath, strFileName) : new File(strPath));
	}

	public boolean fileExists();

	/**
	 * @return the size as the file system tells it now
	 */
	public long fileSize();

	/**
	 * @return a new item for the same file
	 */
	public default IFileItem getCopy() {
		// Uses the item's own name in its own folder, so it gives a new object for the same path.
		return copyWithFileName(getFileName());
	}

	/**
	 * @return the last path segment
	 */
	public String getFileName();

	/**
	 * @return the full path with '/' separators
	 */
	public String getFilePath();

	/**
	 * @return the local file, for a remote item its local copy
	 */
	public File getLocalFile();

	public String getName();

	/**
	 * @return the name of the parent folder
	 */
	public String getParentFileName();

	/**
	 * @return the path of the parent folder
	 */
	public String getParentFilePath();

	public boolean isDirectory();

	/**
	 * @return true if the item lives in a cloud store; local and FTP items do not
	 */
	public default boolean isInCloud() {
		// The default false fits local and FTP items. Cloud-backed implementations override it.
		return false;
	}

	public long lastModified();

	public boolean mkdirs();
}
