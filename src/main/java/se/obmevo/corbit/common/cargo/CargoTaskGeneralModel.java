/*
 * Holds the properties shared by all cargo task models: file and job IDs and status IDs, a profile
 * ID, and two metadata lists, one for the file and one for the job. The list hooks createListItem
 * and getPropertyListClass both map each metadata list key to CargoMetadataModel, so entries in
 * either list are built as that type. Other keys go to the parent.
 */
package se.obmevo.corbit.common.cargo;

import se.obmevo.core.AVersionModel;
import se.obmevo.core.ReadonlyList;

public class CargoTaskGeneralModel extends AVersionModel {

	private static final long serialVersionUID = 1L;

	private static final String P_FILE_ID = "fileID";
	private static final String P_FILE_NAME = "fileName";
	private static final String P_FILE_STATUS_ID = "fileStatusID";
	private static final String P_JOB_ID = "jobID";
	private static final String P_JOB_STATUS_ID = "jobStatusID";
	private static final String P_PROFILE_ID = "profileID";

	public static final String P_JOB_METADATA_LIST = "jobMetadataList";
	public static final String P_FILE_METADATA_LIST = "fileMetadataList";


	/**
	 * The unchecked cast holds only while createListItem puts CargoMetadataModel items under this
	 * key.
	 */
	public ReadonlyList<CargoMetadataModel> fileMetadata() {
		return (ReadonlyList<CargoMetadataModel>) getList(P_FILE_METADATA_LIST);
	}

	public ReadonlyList<CargoMetadataModel> jobMetadata() {
		return (ReadonlyList<CargoMetadataModel>) getList(P_JOB_METADATA_LIST);
	}

	/**
	 * Keep this in step with getPropertyListClass: a list key added to one needs the same item
	 * type in the other.
	 */
	@Override
	protected Object createListItem(String strKey, String strIdentifier) {
		if (P_FILE_METADATA_LIST.equals(strKey)) {
			return new CargoMetadataModel();
		} else if (P_JOB_METADATA_LIST.equals(strKey)) {
			return new CargoMetadataModel();
		}
		return super.createListItem(strKey, strIdentifier);
	}


	public String getFileID() {
		return getModelProperty(P_FILE_ID, "");
	}

	public String getFileName() {
		return getModelProperty(P_FILE_NAME, "");
	}

	public int getFileStatusID() {
		try {
			// Returns Integer.MIN_VALUE when no status is stored and -1 when the stored text is
			// not an integer, so unset and unreadable values differ.
			return Integer.parseInt(getModelProperty(P_FILE_STATUS_ID, Integer.MIN_VALUE + ""));
		} catch (Exception ex) {
			// ignore
		}
		return -1;
	}

	public String getJobID() {
		return getModelProperty(P_JOB_ID, "");
	}

	public int getJobStatusID() {
		try {
			return Integer.parseInt(getModelProperty(P_JOB_STATUS_ID, Integer.MIN_VALUE + ""));
		} catch (Exception ex) {
			// ignore
		}
		return -1;
	}

	/**
	 * Unlike the status getters, an unset profile ID reads as -1, the same as an unreadable one.
	 */
	public int getProfileID() {
		try {
			return Integer.parseInt(getModelProperty(P_PROFILE_ID, "-1"));
		} catch (Exception ex) {
			// ignore
		}
		return -1;
	}

	@Override
	protected Class<?> getPropertyListClass(String strKey) {
		if (P_FILE_METADATA_LIST.equals(strKey)) {
			return CargoMetadataModel.class;
		} else if (P_JOB_METADATA_LIST.equals(strKey)) {
			return CargoMetadataModel.class;
		}
		return super.getPropertyListClass(strKey);
	}


	public void setFileID(String strID) {
		setModelProperty(P_FILE_ID, strID, false);
	}

	public void setFileName(String strName) {
		setModelProperty(P_FILE_NAME, strName, false);
	}

	public void setFileStatusID(int iID) {
		setModelProperty(P_FILE_STATUS_ID, iID + "", false);
	}

	public void setJobID(String strID) {
		setModelProperty(P_JOB_ID, strID, false);
	}

	public void setJobStatusID(int iID) {
		setModelProperty(P_JOB_STATUS_ID, iID + "", false);
	}

	public void setProfileID(int iID) {
		setModelProperty(P_PROFILE_ID, iID + "", false);
	}

}
