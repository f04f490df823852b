/*
 * Adds a single file-name property to the general asset-query model; it is stored raw and reads as
 * "" when unset.
 */
package se.obmevo.corbit.common.portfolio;

/**
 * Task model of a rename of the assets' files through a server job. The file name is the front
 * rename text and may hold macros.
 */
public class PortfolioTaskUpdateFileNameModel extends PortfolioTaskAssetGeneralModel {

	private static final long serialVersionUID = 1L;

	private static final String P_FILE_NAME = "fileName";


	public String getFileName() {
		return getModelProperty(P_FILE_NAME, "");
	}

	public void setFileName(String strFileName) {
		setModelProperty(P_FILE_NAME, strFileName, false);
	}
}
