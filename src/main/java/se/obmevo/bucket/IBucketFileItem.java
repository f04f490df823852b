package se.obmevo.bucket;

/**
 * A bucket item that stands for a file or folder, as kept in bucket lists of files.
 */
public interface IBucketFileItem extends IBucketItem {

	/**
	 * @return the file name
	 */
	public String getName();

	/**
	 * @return true for a folder
	 */
	public boolean isDirectory();
}
