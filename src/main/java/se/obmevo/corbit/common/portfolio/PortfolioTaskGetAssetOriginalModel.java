/*
 * Inherits every setting from the general asset-query model; the class adds no properties.
 */
package se.obmevo.corbit.common.portfolio;

/**
 * Task model of a download of an asset's original file (catalog, gallery, asset ID and terms).
 */
public class PortfolioTaskGetAssetOriginalModel extends PortfolioTaskAssetGeneralModel {

	private static final long serialVersionUID = 1L;

}
