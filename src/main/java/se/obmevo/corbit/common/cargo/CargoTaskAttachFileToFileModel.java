/*
 * Extends the shared task model with three text properties: an attachment path, an attachment
 * name, and a source file name. Each reads as the empty string until set.
 */
package se.obmevo.corbit.common.cargo;

public class CargoTaskAttachFileToFileModel extends CargoTaskGeneralModel {

	private static final long serialVersionUID = 1L;

	private static final String P_ATT_PATH = "attPath";
	private static final String P_ATT_NAME = "attName";
	private static final String P_SOURCE_FILE_NAME = "sourceFileName";


	public String getAttachmentName() {
		return getModelProperty(P_ATT_NAME, "");
	}

	public String getAttachmentPath() {
		return getModelProperty(P_ATT_PATH, "");
	}

	public String getSourceFileName() {
		return getModelProperty(P_SOURCE_FILE_NAME, "");
	}

	public void setAttachmentName(String strName) {
		setModelProperty(P_ATT_NAME, strName, false);
	}

	public void setAttachmentPath(String strPath) {
		setModelProperty(P_ATT_PATH, strPath, false);
	}

	public void setSourceFileName(String strFileName) {
		setModelProperty(P_SOURCE_FILE_NAME, strFileName, false);
	}

}
