package se.obmevo.corbit.common.portfolio;

import se.obmevo.core.ReadonlyList;

/**
 * The Task Update Asset Data Model
 */
public class PortfolioTaskUpdateAssetModel extends PortfolioTaskAssetGeneralModel {

	private static final long serialVersionUID = 1L;

	/**
	 * The XML Change management model changes made to an Asset.
	 */
	public static final String P_ASSET_CHANGE_LIST = "assetChangeList";
	/**
	 * Embed the original Asset File.
	 */
	private static final String P_EMBED_ORIGINAL = "embedOriginal";

	/**
	 * Unchecked cast that relies on createListItem and getPropertyListClass both giving
	 * PortfolioAssetChangeActionModel for this key.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ReadonlyList<PortfolioAssetChangeActionModel> assetChanges() {
		return (ReadonlyList) getList(P_ASSET_CHANGE_LIST);
	}

	@Override
	protected Object createListItem(String strKey, String strIdentifier) {
		// Other keys fall through to the superclass, so the asset term list is still built there.
		if (P_ASSET_CHANGE_LIST.equals(strKey)) { return new PortfolioAssetChangeActionModel();}
		return super.createListItem(strKey, strIdentifier);
	}

	@Override
	protected Class<?> getPropertyListClass(String strKey) {
		if (P_ASSET_CHANGE_LIST.equals(strKey)) { return PortfolioAssetChangeActionModel.class;}
		return super.getPropertyListClass(strKey);
	}

	/**
	 * Embed the original Asset File.
	 */
	public boolean isEmbedOriginal() {
		// Any stored value other than exactly "true", including an unset one, reads as false.
		return  "true".equals(getModelProperty(P_EMBED_ORIGINAL, "false"));
	}

	/**
	 * Embed the original Asset File.
	 */
	public void setEmbedOriginal(boolean f) {
		setModelProperty(P_EMBED_ORIGINAL, f ? "true" : "false", false);
	}
}
