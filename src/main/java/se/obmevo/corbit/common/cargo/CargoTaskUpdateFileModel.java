/*
 * Extends the shared task model with a file location, an add-file action identifier and a
 * thumbnail-update flag. The texts read as empty and the flag as false until set.
 */
package se.obmevo.corbit.common.cargo;

public class CargoTaskUpdateFileModel extends CargoTaskGeneralModel {

	private static final long serialVersionUID = 1L;

	private static final String P_ADD_FILE_ACTION_VCID = "addFileActionVCID";
	private static final String P_FILE_LOCATION = "fileLocation";
	private static final String P_UPDATE_THUMBNAIL = "updateThumbnail";


	public String getAddFileActionVCID() {
		return getModelProperty(P_ADD_FILE_ACTION_VCID, "");
	}

	public String getFileLocation() {
		return getModelProperty(P_FILE_LOCATION, "");
	}

	/**
	 * Only the stored text "true" turns the flag on.
	 */
	public boolean isUpdatingThumbnail() {
		return "true".equals(getModelProperty(P_UPDATE_THUMBNAIL, "false"));
	}

	public void setAddFileActionVCID(String strVCID) {
		setModelProperty(P_ADD_FILE_ACTION_VCID, strVCID, false);
	}

	public void setFileLocation(String strLocation) {
		setModelProperty(P_FILE_LOCATION, strLocation, false);
	}

	public void setUpdateThumbnail(boolean fUpdate) {
		setModelProperty(P_UPDATE_THUMBNAIL, fUpdate ? "true" : "false", false);
	}
}
