/*
 * Enumerates task kinds, each with a hyphenated string form that toString also returns; NONE uses
 * the empty string.
 */
package se.obmevo.corbit.common.cargo;

public enum CargoTask {

	ADD_FILE_TO_JOB("add-file-to-job"),
	ATTACH_FILE_TO_FILE("attach-file-to-file"),
	CREATE_JOB("create-job"),
	FORCE_UPDATE("force-update"),
	NONE(""),
	UPDATE_FILE("update-file"),
	;


	/**
	 * Unknown or null strings fall back to NONE, as does the empty string.
	 */
	public static CargoTask parse(String strValue) {
		for (CargoTask type : values()) {
			if (type.getValue().equals(strValue)) {
				return type;
			}
		}
		return NONE;
	}


	private String mstrValue;


	private CargoTask(String strValue) {
		mstrValue = strValue;
	}


	public String getValue() {
		return mstrValue;
	}

	public String toString() {
		return getValue();
	}
}
