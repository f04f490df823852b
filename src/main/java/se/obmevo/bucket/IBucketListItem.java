package se.obmevo.bucket;

/**
 * A bucket item holding an ordered list of bucket items.
 */
public interface IBucketListItem extends IBucketItem {

	/**
	 * @param iIndex the position, from 0
	 * @return the item at the position
	 */
	public IBucketItem get(int iIndex);

	/**
	 * @return the number of items
	 */
	public int size();
}
