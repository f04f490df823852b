package se.obmevo.corbit.common.portfolio;

import se.obmevo.http.HttpMethod;

/**
 * Portfolio REST calls paired with the HTTP verb used for each. The calls that send a JSON body
 * are POST, since only POST carries a body; the others pass URL parameters only.
 */
public enum PortfolioMethod {

	ASSET("asset", HttpMethod.POST),
	ASSET_DERIVATIVE("assetDerivative", HttpMethod.GET),
	ASSET_ORIGINAL("assetOriginal", HttpMethod.GET),
	CATALOG("catalog", HttpMethod.GET),
	FIELD_DEFINITION("fieldDefinition", HttpMethod.GET),
	JOB_GET_STATUS("jobGetStatus", HttpMethod.GET),
	JOB_RUN("jobRun", HttpMethod.POST),
	LOGIN("login", HttpMethod.POST),
	LOGOUT("logout", HttpMethod.GET),
	PUBLIC_KEY("publicKey", HttpMethod.GET),
	;

	private String mstrID;
	private HttpMethod mMethodHttp;


	private PortfolioMethod(String strID, HttpMethod methodHttp) {
		mstrID = strID;
		mMethodHttp = methodHttp;
	}


	public HttpMethod getHttpMethod() {
		return mMethodHttp;
	}

	public String getID() {
		return mstrID;
	}
}
