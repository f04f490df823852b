/*
 * Extends the shared task model with a single file location property, which reads as the empty
 * string until set.
 */
package se.obmevo.corbit.common.cargo;

public class CargoTaskAddFileToJobModel extends CargoTaskGeneralModel {

	private static final long serialVersionUID = 1L;

	private static final String P_FILE_LOCATION = "fileLocation";


	public String getFileLocation() {
		return getModelProperty(P_FILE_LOCATION, "");
	}


	public void setFileLocation(String strLocation) {
		setModelProperty(P_FILE_LOCATION, strLocation, false);
	}
}
