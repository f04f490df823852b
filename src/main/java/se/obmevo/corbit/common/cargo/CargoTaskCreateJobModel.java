/*
 * Adds three boolean options to the shared task model: create an empty job, collect email
 * attachments into one job, and upload files. Each is stored as the text "true" or "false" and
 * reads as false when unset.
 */
package se.obmevo.corbit.common.cargo;

public class CargoTaskCreateJobModel extends CargoTaskGeneralModel {

	private static final long serialVersionUID = 1L;

	private static final String P_CREATE_EMPTY_JOB = "createEmptyJob";
	private static final String P_COLLECT_EMAIL_ATTACHMENTS_IN_ONE_JOB = "collectEmailAttachments";
	private static final String P_UPLOAD_FILES = "uploadFiles";


	/**
	 * Only the exact text "true" counts as set; any other stored text, including "TRUE", reads as
	 * false.
	 */
	public boolean isCollectingEmailAttachmentsInOneJob() {
		return "true".equals(getModelProperty(P_COLLECT_EMAIL_ATTACHMENTS_IN_ONE_JOB, "false"));
	}

	public boolean isCreatingEmptyJob() {
		return "true".equals(getModelProperty(P_CREATE_EMPTY_JOB, "false"));
	}

	public boolean isUploadingFiles() {
		return "true".equals(getModelProperty(P_UPLOAD_FILES, "false"));
	}

	public void setCollectEmailAttachmentsInOneJob(boolean fCollect) {
		setModelProperty(P_COLLECT_EMAIL_ATTACHMENTS_IN_ONE_JOB, fCollect ? "true" : "false", false);
	}

	public void setCreateEmptyJob(boolean fEmpty) {
		setModelProperty(P_CREATE_EMPTY_JOB, fEmpty ? "true" : "false", false);
	}

	public void setUploadFiles(boolean fUpload) {
		setModelProperty(P_UPLOAD_FILES, fUpload ? "true" : "false", false);
	}

}
