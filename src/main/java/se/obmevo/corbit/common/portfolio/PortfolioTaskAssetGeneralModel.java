package se.obmevo.corbit.common.portfolio;

import se.obmevo.core.AVersionModel;
import se.obmevo.core.ReadonlyList;

/**
 * The general Task Asset Data Model representing general Asset data.
 */
public class PortfolioTaskAssetGeneralModel extends AVersionModel {

	private static final long serialVersionUID = 1L;

	private static final String P_ASSET_ID = "assetID";
	public static final String P_ASSET_TERM_LIST = "assetTermList";
	private static final String P_CATALOG_ID = "catalogID";
	private static final String P_GALLERY_ID = "galleryID";

	/**
	 * The cast is unchecked. It holds only while createListItem and getPropertyListClass both give
	 * PortfolioAssetTermModel for this key.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ReadonlyList<PortfolioAssetTermModel> assetTerms() {
		return (ReadonlyList) getList(P_ASSET_TERM_LIST);
	}

	@Override
	protected Object createListItem(String strKey, String strIdentifier) {
		// Must agree with getPropertyListClass for the same key. Other keys go to the superclass.
		if (P_ASSET_TERM_LIST.equals(strKey)) { return new PortfolioAssetTermModel(); }
		return super.createListItem(strKey, strIdentifier);
	}

	public String getAssetID() {
		// An unset asset ID reads as an empty string; the catalog and gallery IDs do the same.
		return getModelProperty(P_ASSET_ID, "");
	}

	/**
	 * Get the ID of the Catalog which an external Sub Asset resides in.
	 */
	public String getCatalogID() {
		return getModelProperty(P_CATALOG_ID, "");
	}

	/**
	 * The ID of the Gallery where the Asset resides.
	 */
	public String getGalleryID() {
		return getModelProperty(P_GALLERY_ID, "");
	}

	@Override
	protected Class<?> getPropertyListClass(String strKey) {
		if (P_ASSET_TERM_LIST.equals(strKey)) { return PortfolioAssetTermModel.class; }
		return super.getPropertyListClass(strKey);
	}

	public void setAssetID(String str) {
		setModelProperty(P_ASSET_ID, str, false);
	}

	public void setCatalogID(String str) {
		setModelProperty(P_CATALOG_ID, str, false);
	}

	/**
	 * The ID of the Gallery where the Asset resides.
	 */
	public void setGalleryID(String str) {
		setModelProperty(P_GALLERY_ID, str, false);
	}
}
