package se.obmevo.corbit.common;

import java.util.List;

/**
 * The Interface IWSourceUtil.
 */
public interface IWSourceUtil {

	/**
	 * Adds the source detected item.
	 *
	 * @param strVCID the VC ID
	 * @param item the item
	 */
	void addSourceDetectedItem(final String strVCID, final SourceDetectedItem item);

	/**
	 * Gets the source detected items.
	 *
	 * @param strVCID the VC ID
	 * @return the source detected items
	 */
	List<SourceDetectedItem> getSourceDetectedItems(final String strVCID);

	/**
	 * Checks if is source initialized.
	 *
	 * @param strVCID the VC ID
	 * @return true, if is source initialized
	 */
	boolean isSourceInitialized(final String strVCID);

	/**
	 * Sets the source initialized.
	 *
	 * @param strVCID the VC ID
	 * @param fInitialized the f initialized
	 */
	void setSourceInitialized(final String strVCID, final boolean fInitialized);

	/**
	 * This reverses addSourceDetectedItem for the given VCID.
	 */
	void removeSourceDetectedItems(final String vcid, final List<SourceDetectedItem> items);

}
