/*
 * Helpers for a display-ads REST service. Two methods derive the config endpoint and the server
 * root from a general endpoint by locating /api/; one fetches and parses the config with a POST,
 * and one checks an endpoint with a GET. An instance holds a standard logger, which its
 * doGetConfig passes to the static version, and a log listener.
 */
package se.obmevo.corbit.common.obmevoDisplayAds;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import se.obmevo.LogListener;
import se.obmevo.restapi.RESTCallType;
import se.obmevo.restapi.RESTConnection;

public class ObmevoDisplayAdsUtil {
	public static String calculateConfigEndPoint(String strGeneralEndPoint) {
		StringBuffer strBuf = new StringBuffer();
		int iIndexAPI = strGeneralEndPoint.toLowerCase().indexOf("/api/");
		if (iIndexAPI > 0) {
			int iIndexVEnd = strGeneralEndPoint.toLowerCase().indexOf("/", iIndexAPI + 5);
			// Keeps the text up to the segment after /api/ and appends /config; e.g. x/api/v1/ads
			// gives x/api/v1/config, and so does x/api/v1. When /api/ is absent or at the very
			// start, the result is empty.
			strBuf.append(strGeneralEndPoint.substring(0, iIndexVEnd < 0 ? strGeneralEndPoint.length() : iIndexVEnd)).append("/config");
		}
		return strBuf.toString();
	}
	public static String calculateServerRoot(String strGeneralEndPoint) {
		StringBuffer strBuf = new StringBuffer();
		int iIndexAPI = strGeneralEndPoint.toLowerCase().indexOf("/api/");
		// Cuts just before /api/, so x/api/v1/ads gives x; the result is empty when /api/ is
		// absent or at position 0.
		if (iIndexAPI > 0)

			strBuf.append(strGeneralEndPoint.substring(0, iIndexAPI));
		return strBuf.toString();
	}
	public static ObmevoDisplayAdsConfig doGetConfig(String strEndPoint, Logger logger) throws IOException {
		RESTConnection conn = null;
		ObmevoDisplayAdsConfig config = null;
		conn = strEndPoint != null && !strEndPoint.isEmpty() ? new RESTConnection(strEndPoint, RESTCallType.POST, null) : null;
		
		Map<String, Object> mapResponse = null;
		try {
			// A null or empty endpoint, or any exception from the call, leaves the response null,
			// which the check below turns into an IOException.
			mapResponse = conn == null ? null : conn.call(6000, logger);
		} catch (Exception e) {
		}
		if (mapResponse == null || !mapResponse.containsKey("response.code") || 200 != (Integer) mapResponse.get("response.code"))

			throw new IOException((mapResponse != null && mapResponse.containsKey("response.code") ?  mapResponse.get("response.code") + "" : "") + (mapResponse != null && mapResponse.containsKey("response.exception") ? ((Exception) mapResponse.get("response.exception")).getMessage() : ""));
		else
			config = new ObmevoDisplayAdsConfig(new JSONObject(mapResponse.get("response.raw") + ""));
		return config;
	}
	public static boolean doPingUploadAd(String strEndPoint, Logger logger) throws IOException {
		RESTConnection conn = null;
		conn = strEndPoint != null && !strEndPoint.isEmpty() ? new RESTConnection(strEndPoint, RESTCallType.GET, null) : null;
		
		Map<String, Object> mapResponse = null;
		try {
			mapResponse = conn == null ? null : conn.call(6000, logger);
		} catch (Exception e) {
		}
		// Returns true only for a 200 response code; a missing endpoint or a failed call gives
		// false.
		if (mapResponse == null || !mapResponse.containsKey("response.code") || 200 != (Integer) mapResponse.get("response.code"))

			return false;
		return true;
	}
	private Logger mlogger;
	private LogListener mlogger2;
	
	public ObmevoDisplayAdsConfig doGetConfig(String strEndPoint) throws IOException {
		return doGetConfig(strEndPoint, getLogger());
	}
	public Logger getLogger() {
		return mlogger;
	}
	public LogListener getLogger2() {
		return mlogger2;
	}
	private void log(Level level, String strMessage) {
		log(level, strMessage, null);
	}
	private void log(Level level, String strMessage, Throwable e) {
		if (getLogger() != null)

			getLogger().log(level, strMessage, e);
		if (getLogger2() != null)

			getLogger2().log(level, strMessage, e);
	}
	public void setLogger(Logger logger) {
		mlogger = logger;
	}
	public void setLogger(LogListener logger) {
		mlogger2 = logger;
	}
}
