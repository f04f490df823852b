/*
 * Pairs each Portfolio call with an HTTP verb, which callers read through getHttpMethod.
 */
package se.obmevo.corbit.common.portfolio;

import se.obmevo.http.HttpMethod;

/**
 * Portfolio REST calls paired with the HTTP verb used for each. The calls that send a JSON body
 * are POST, since only POST carries a body; the others pass URL parameters only.
 */
public enum PortfolioMethod {

	ASSET(HttpMethod.POST),
	ASSET_DERIVATIVE(HttpMethod.GET),
	ASSET_ORIGINAL(HttpMethod.GET),
	CATALOG(HttpMethod.GET),
	FIELD_DEFINITION(HttpMethod.GET),
	JOB_GET_STATUS(HttpMethod.GET),
	JOB_RUN(HttpMethod.POST),
	LOGIN(HttpMethod.POST),
	LOGOUT(HttpMethod.GET),
	PUBLIC_KEY(HttpMethod.GET),
	;

	/**
	 * Set once in the constructor; the constants carry no other state.
	 */
	private HttpMethod mMethodHttp;


	private PortfolioMethod(HttpMethod methodHttp) {
		mMethodHttp = methodHttp;
	}


	public HttpMethod getHttpMethod() {
		return mMethodHttp;
	}
}
