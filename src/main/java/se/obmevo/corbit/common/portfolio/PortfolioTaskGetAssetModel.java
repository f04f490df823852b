/*
 * Inherits all settings of the general asset-query model and adds none of its own.
 */
package se.obmevo.corbit.common.portfolio;

/**
 * Task model of a search for assets (catalog, gallery, asset ID and terms).
 */
public class PortfolioTaskGetAssetModel extends PortfolioTaskAssetGeneralModel {

	private static final long serialVersionUID = 1L;

}
