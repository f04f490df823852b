/*
 * Lists each remote call with its string identifier and HTTP method; every call uses POST except
 * PUBLIC_KEY, which uses GET.
 */
package se.obmevo.corbit.common.cargo;

import se.obmevo.http.HttpMethod;

public enum CargoMethod {

	ADD_FILE_TO_JOB("addFileToJob", HttpMethod.POST),
	ATTACH_FILE_TO_FILE("attachFileToFile", HttpMethod.POST),
	CREATE_JOB("createJob", HttpMethod.POST),
	FORCE_UPDATE("forceUpdate", HttpMethod.POST),
	GET_METADATA("getMetadata", HttpMethod.POST),
	GET_PROFILES("getProfiles", HttpMethod.POST),
	GET_STATUSES("getStatuses", HttpMethod.POST),
	LOGIN("login", HttpMethod.POST),
	LOGOUT("logout", HttpMethod.POST),
	PUBLIC_KEY("publicKey", HttpMethod.GET),
	UPDATE_FILE("updateFile", HttpMethod.POST),
	;

	private String mstrID;
	private HttpMethod mMethodHttp;


	private CargoMethod(String strID, HttpMethod methodHttp) {
		mstrID = strID;
		mMethodHttp = methodHttp;
	}


	public HttpMethod getHttpMethod() {
		return mMethodHttp;
	}

	public String getID() {
		return mstrID;
	}

	/**
	 * Matches the identifier exactly and case-sensitively, e.g. "createJob" gives CREATE_JOB; an
	 * unknown or null identifier yields null.
	 */
	public static CargoMethod parse(String strID) {
		for (CargoMethod item : values()) {
			if (item.getID().equals(strID))
				return item;
		}
		return null;
	}

}
