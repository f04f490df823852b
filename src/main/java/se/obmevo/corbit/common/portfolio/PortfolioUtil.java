/*
 * Wraps calls to a remote asset server's REST API: login with an RSA-encrypted password or an API
 * key, catalog and field-definition listing, paged asset queries, derivative and original
 * downloads, field-value updates and rename jobs. Every request goes through execute. It builds
 * the URI from the scheme, host and port properties plus the /api/v1/ prefix, logs the call with
 * the session masked, and runs it on a lazily built client backed by one static connection pool.
 * createParamList adds the API key or session to the parameters, so setData and either login or
 * setAPIKey must run before the other calls. Query terms come from createTermObject using
 * macro-rendered task settings, and results and status codes are written into the handler's bucket
 * under the action's name. setData starts a background thread that fetches the server's public
 * key, and loginResponse waits while that fetch runs.
 */
package se.obmevo.corbit.common.portfolio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.obmevo.IItemWrapper;
import se.obmevo.LogListener;
import se.obmevo.auth.JCIFSNTLMSchemeFactory;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionPortfolioModel;
import se.obmevo.core.Base64;
import se.obmevo.core.IPropertyModel;
import se.obmevo.core.LUtil;
import se.obmevo.core.ReadonlyList;
import se.obmevo.core.rsa.RSACryptoUtil;
import se.obmevo.http.BHttpResponse;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * Each instance holds its own session, client, context and RSA helper, while the field-definition
 * cache and the connection pool are static and shared by all instances.
 */
public class PortfolioUtil {

	/**
	 * Prefixed to every method path in execute, so "catalog" becomes the path "/api/v1/catalog".
	 */
	private final static String SUBFOLDER = "/api/v1/";

	/**
	 * Created on first use and passed to every request, so whatever HttpClient records in it
	 * carries over between this instance's requests.
	 */
	private HttpClientContext mcontext;
	/**
	 * Built on the first request; see getClient for how the scheme decides which builder is used.
	 */
	private CloseableHttpClient mclient;

	private String mpropScheme;
	private String mpropServerAddress;
	/**
	 * Session token parsed from the login response; createParamList sends it only while the API
	 * key is empty.
	 */
	private String mpropSession;
	/**
	 * When non-empty, this key replaces the session as the "session" parameter and makes login,
	 * loginResponse, logout and resetCache return early.
	 */
	private String mpropAPIKey;
	private Integer mpropServerPort;

	/**
	 * Timeouts here are in milliseconds, as RequestConfig expects; null means the getter fills in
	 * its default on first read (5000, 60000 and 120000).
	 */
	private Integer mpropConnectionTimeout;

	private Integer mpropConnectionRequestTimeout;

	private Integer mpropSocketTimeout;

	/**
	 * Set by the background fetch started in resetCache and pushed into the RSA helper by
	 * setPublicKey; cleared to null at the start of each resetCache.
	 */
	private RSAPublicKeySpec mpropPublicKey;

	/**
	 * Built lazily from the two key files; loginResponse encrypts the password with its public
	 * key.
	 */
	private RSACryptoUtil mRSA;

	private Logger mlogger;

	/**
	 * When true, resetCache returns before clearing or fetching the public key.
	 */
	private boolean mfSilent = false;

	private File mfilePrivateRSA;

	private File mfilePublicRSA;

	/**
	 * Number of assets asked for per request in the paged asset query.
	 */
	private int miPageSize;

	/**
	 * Static, so definitions fetched by any instance are visible to all; keyed by definition ID.
	 */
	private static Map<String, PortfolioFieldDefModel> mmapFieldDef;

	/**
	 * One pool handed to every client this class builds, across instances.
	 */
	private static PoolingHttpClientConnectionManager mcm;

	/**
	 * True while the background public-key fetch from resetCache runs; loginResponse spins until
	 * it turns false.
	 */
	private boolean mfLoading;

	/**
	 * Only stores the key files and page size; scheme, address and port come later through
	 * setData.
	 */
	public PortfolioUtil(final File filePrivateRSA, final File filePublicRSA, final int iPageSize) {
		mfilePrivateRSA = filePrivateRSA;
		mfilePublicRSA = filePublicRSA;

		miPageSize = iPageSize;
	}

	/**
	 * Returns an empty string rather than null when no key is set, which the isEmpty checks
	 * elsewhere rely on.
	 */
	public String apiKeyProperty() {
		if (mpropAPIKey == null) {
			mpropAPIKey = new String("");
		}
		return mpropAPIKey;
	}

	public Integer connectionRequestTimeoutProperty() {
		if (mpropConnectionRequestTimeout == null) {
			// One minute to obtain a connection from the pool.
			mpropConnectionRequestTimeout = 60000;
		}
		return mpropConnectionRequestTimeout;
	}

	public Integer connectionTimeoutProperty() {
		if (mpropConnectionTimeout == null) {
			// Five seconds to establish the connection.
			mpropConnectionTimeout = 5000;
		}
		return mpropConnectionTimeout;
	}

	/**
	 * Registers NTLM, Basic, Digest, Negotiate and Kerberos schemes so the server may challenge
	 * with any of them; getClient uses this builder for URIs whose scheme is not https.
	 */
	protected static CloseableHttpClient createClient() {
		Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider> create()
				.register("NTLM", new JCIFSNTLMSchemeFactory()).register("Basic", new BasicSchemeFactory())
				.register("Digest", new DigestSchemeFactory()).register("Negotiate", new SPNegoSchemeFactory())
				.register("Kerberos", new KerberosSchemeFactory()).build();

		return HttpClients.custom().setDefaultAuthSchemeRegistry(authSchemeRegistry).setConnectionManager(getPoolingConnectionManager())
				.build();
	}

	/**
	 * Used by getClient for https URIs; it takes the library's default SSL socket factory and the
	 * same shared pool.
	 */
	protected static CloseableHttpClient createClientSsl() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {

		SSLConnectionSocketFactory connectionFactory = SSLConnectionSocketFactory.getSocketFactory();

		return HttpClients.custom().setSSLSocketFactory(connectionFactory).setConnectionManager(getPoolingConnectionManager()).build();
	}

	/**
	 * Pairs up the arguments as key, value, key, value. An odd last argument is dropped because
	 * the count is halved, so five arguments give two pairs. A "session" pair is always added
	 * last, holding the API key when one is set and the session otherwise.
	 */
	public List<PortfolioUtil.KeyValue> createParamList(final String... keyValuePair) {
		List<PortfolioUtil.KeyValue> lst = new ArrayList<>();
		if (keyValuePair != null) {
			int iM = keyValuePair.length / 2;
			for (int i = 0; i < iM; i++) {
				lst.add(new PortfolioUtil.KeyValue(keyValuePair[i * 2], keyValuePair[i * 2 + 1]));
			}
		}
		if (!getAPIKey().isEmpty()) {
			lst.add(new PortfolioUtil.KeyValue("session", getAPIKey()));
		} else {
			lst.add(new PortfolioUtil.KeyValue("session", getSession()));
		}

		return lst;
	}

	/**
	 * Combines the configured scheme, host and port with the given path; URIBuilder encodes each
	 * parameter into the query string, so JSON values such as the query and image options travel
	 * URL-encoded.
	 */
	private URI createURI(final String strMethod, final List<PortfolioUtil.KeyValue> lstParameter) throws URISyntaxException {
		URIBuilder builder = new URIBuilder().setScheme(schemeProperty()).setHost(serverAddressProperty()).setPort(serverPortProperty())
				.setPath(strMethod);
		if (lstParameter != null) {
			for (PortfolioUtil.KeyValue kv : lstParameter) {
				builder.addParameter(kv.getKey(), kv.getValue());
			}
		}
		return builder.build();
	}

	/**
	 * Returns null when there is nothing to filter on, so callers leave "term" out of the query.
	 */
	private JSONObject createTermObject(final String strAssetID, final ReadonlyList<PortfolioAssetTermModel> lstAssetTerms,
			final HandlingModel handler, final IItemWrapper item) throws ParseException {

		JSONObject jsonTerm = null;
		JSONObject jsonTermSubQuery = null;
		JSONArray jsonTermOperatorArray = null;
		JSONArray jsonTermValueArray = null;
		List<String> lstValue = new ArrayList<>();
		int iTermCount = 0;
		String strTmp = null;

		// The asset ID counts as one term however many IDs it lists.
		if (strAssetID != null && !strAssetID.isEmpty()) {
			iTermCount++;
		}
		// Only terms with an operator and a non-empty field name count; the same test skips the
		// other terms in both branches below.
		for (PortfolioAssetTermModel term : lstAssetTerms) {
			if (term.getOperator() != null && term.getFieldName() != null && !term.getFieldName().isEmpty()) {
				iTermCount++;
			}
		}

		// Two or more terms are combined with AND as subqueries, and exactly one is written
		// directly into the term object. Example: asset ID "A1,A2" plus one valid term gives a
		// count of 2, so the result is an AND with the field subquery first and the assetsById
		// subquery second.
		boolean fMultiTerm = iTermCount > 1;
		boolean fSingleTerm = iTermCount == 1;
		if (iTermCount > 0) {

			jsonTerm = new JSONObject();
			if (fMultiTerm) {

				jsonTerm.put("operator", PortfolioQueryOperator.AND.getValue());

				jsonTermOperatorArray = new JSONArray();

				if (lstAssetTerms != null) {
					for (PortfolioAssetTermModel term : lstAssetTerms) {
						if (term.getOperator() != null && term.getFieldName() != null && !term.getFieldName().isEmpty()) {

							jsonTermSubQuery = new JSONObject();
							jsonTermSubQuery.put("operator", term.getOperator().getValue());

							strTmp = term.getFieldName();
							strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
							jsonTermSubQuery.put("field", strTmp);

							jsonTermValueArray = new JSONArray();
							strTmp = term.getTermValue();
							strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);

							lstValue.clear();
							// Term values are split at "|" by StringUtil.separateList, so several
							// values can be matched by the one operator.
							lstValue = StringUtil.separateList(strTmp, "|", null, true, false);

							for (String strValue : lstValue) {
								jsonTermValueArray.put(strValue);
							}
							// Operators other than NULL and NOT_NULL get at least one value, an
							// empty string, so their "values" array is never empty.
							if (term.getOperator() != PortfolioQueryOperator.NOT_NULL && term.getOperator() != PortfolioQueryOperator.NULL && jsonTermValueArray.length() == 0) {
								jsonTermValueArray.put("");
							}
							jsonTermSubQuery.put("values", jsonTermValueArray);
							jsonTermOperatorArray.put(jsonTermSubQuery);

						}
					}
				}

				if (strAssetID != null && !strAssetID.isEmpty()) {
					jsonTermSubQuery = new JSONObject();
					jsonTermSubQuery.put("operator", "assetsById");

					jsonTermValueArray = new JSONArray();

					strTmp = strAssetID;
					strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);

					lstValue.clear();
					// Asset IDs may be separated by either "," or "|", and each separate ID
					// becomes one entry in the values array.
					lstValue = StringUtil.separateList(strTmp, Arrays.asList(new String[] { ",", "|" }), true, true);

					for (String strValue : lstValue) {
						jsonTermValueArray.put(strValue);
					}
					jsonTermSubQuery.put("values", jsonTermValueArray);
					jsonTermOperatorArray.put(jsonTermSubQuery);

				}
				// The subqueries array holds the field terms in list order, followed by the
				// assetsById entry when an asset ID was given.
				jsonTerm.put("subqueries", jsonTermOperatorArray);
			} else if (fSingleTerm) {

				// A count of one means either exactly one valid term and no asset ID, or only the
				// asset ID with no valid term.
				for (PortfolioAssetTermModel term : lstAssetTerms) {
					if (term.getOperator() == null || term.getFieldName() == null || term.getFieldName().isEmpty()) {
						continue;
					}

					jsonTerm.put("operator", term.getOperator().getValue());

					jsonTerm.put("field", CorbitMacroUtil.renderMacroString(term.getFieldName(), handler, item));
					jsonTermValueArray = new JSONArray();
					strTmp = term.getTermValue();
					strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
					lstValue.clear();
					lstValue = StringUtil.separateList(strTmp, "|", null, true, false);
					for (String strValue : lstValue) {
						jsonTermValueArray.put(strValue);
					}
					if (term.getOperator() != PortfolioQueryOperator.NOT_NULL && term.getOperator() != PortfolioQueryOperator.NULL && jsonTermValueArray.length() == 0) {
						jsonTermValueArray.put("");
					}

					jsonTerm.put("values", jsonTermValueArray);
				}

				// A non-empty asset ID reaches this branch only when no term qualified, so this
				// does not overwrite a field term.
				if (strAssetID != null && !strAssetID.isEmpty()) {

					jsonTerm.put("operator", "assetsById");
					jsonTermValueArray = new JSONArray();

					strTmp = strAssetID;
					strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);

					lstValue.clear();
					lstValue = StringUtil.separateList(strTmp, Arrays.asList(new String[] { ",", "|" }), true, true);

					for (String strValue : lstValue) {
						jsonTermValueArray.put(strValue);
					}
					jsonTerm.put("values", jsonTermValueArray);
				}
			}
		}

		jsonTermSubQuery = null;
		jsonTermOperatorArray = null;
		jsonTermValueArray = null;
		lstValue = null;
		strTmp = null;

		return jsonTerm;
	}

	/**
	 * Sends the query and image options as URL parameters with async=false, then hands a 200
	 * response to the action. Any other status code produces no download and no exception here.
	 */
	public void downloadAssetDerivative(final ActionPortfolioModel action, final PortfolioTaskGetAssetDerivativeModel task, final HandlingModel handler, final IItemWrapper item)
			throws WorkflowRuntimeException, ParseException, ClientProtocolException, URISyntaxException, IOException {

		BHttpResponse response = null;

		JSONObject jsonQuery = null;
		JSONObject jsonTerm = null;
		JSONObject jsonImageOptions = null;
		String strCatalogID = null;
		String strGalleryID = null;
		String strTmp = null;

		strCatalogID = task.getCatalogID();
		strCatalogID = CorbitMacroUtil.renderMacroString(strCatalogID, handler, item);

		strGalleryID = task.getGalleryID();
		// A null gallery ID stays null and the galleryId key is omitted; the catalog ID is always
		// rendered.
		strGalleryID = strGalleryID == null ? null : CorbitMacroUtil.renderMacroString(strGalleryID, handler, item);

		if (handler != null) {
			handler.log(Level.FINER, "Gets asset derivative");
		}

		jsonQuery = new JSONObject();
		jsonTerm = createTermObject(task.getAssetID(), task.assetTerms(), handler, item);
		if (jsonTerm != null) {
			jsonQuery.put("term", jsonTerm);
		}

		if (strGalleryID != null && !strGalleryID.isEmpty()) {
			jsonQuery.put("galleryId", strGalleryID);
		}

		jsonImageOptions = new JSONObject();

		// The task must supply file format, colorspace, source and compression type, since each is
		// read through getValue with no null check.
		jsonImageOptions.put("outputFileFormat", task.getFileFormat().getValue());

		jsonImageOptions.put("colorMode", task.getColorspace().getValue());
		strTmp = task.getResizeWidth();
		// Width, height and resolution are optional. Each is macro-rendered, and only a non-empty
		// result is added, parsed as an int, so a non-numeric rendering throws
		// NumberFormatException.
		if (strTmp != null && !strTmp.isEmpty()) {
			strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
		}
		if (strTmp != null && !strTmp.isEmpty()) {
			jsonImageOptions.put("resizeWidth", Integer.parseInt(strTmp));
		}
		strTmp = task.getResizeHeight();
		if (strTmp != null && !strTmp.isEmpty()) {
			strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
		}
		if (strTmp != null && !strTmp.isEmpty()) {
			jsonImageOptions.put("resizeHeight", Integer.parseInt(strTmp));
		}
		jsonImageOptions.put("compressionQuality", task.getCompressionQuality());
		jsonImageOptions.put("source", task.getSource().getValue());
		jsonImageOptions.put("compressionType", task.getCompressionType().getValue());
		strTmp = task.getResolution();
		if (strTmp != null && !strTmp.isEmpty()) {
			strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
		}
		if (strTmp != null && !strTmp.isEmpty()) {
			jsonImageOptions.put("resolution", Integer.parseInt(strTmp));
		}

		if (handler != null) {
			handler.log(Level.FINER, LogUtil.wrapCollapsible("Query", StringUtil.htmlEscape(jsonQuery.toString())));
		}

		if (handler != null) {
			handler.log(Level.FINER, LogUtil.wrapCollapsible("Image Options", StringUtil.htmlEscape(jsonImageOptions.toString())));
		}
		try {
			// The response is closed in the finally block right after handleDownload, so the
			// action has to consume the body inside fileDownloaded.
			response = execute(
					PortfolioMethod.ASSET_DERIVATIVE,
					new StringBuilder().append("catalog/").append(strCatalogID).append("/asset/").append("_derivative").toString(),
					createParamList("catalog_id", strCatalogID, "async", "false", "query", jsonQuery.toString(), "imageOptions", jsonImageOptions.toString()), null, false, handler, null);

			handleDownload(response, action, handler, item);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (Exception ex) {
					// Unable to close
				}
			}
		}

		response = null;
		jsonQuery = null;
		jsonTerm = null;
		jsonImageOptions = null;
		strCatalogID = null;
		strGalleryID = null;
		strTmp = null;
	}

	/**
	 * Same flow as downloadAssetDerivative, without image options and against the _original
	 * endpoint.
	 */
	public void downloadAssetOriginal(final ActionPortfolioModel action, final PortfolioTaskGetAssetOriginalModel task, final HandlingModel handler, final IItemWrapper item)
			throws WorkflowRuntimeException, ParseException, ClientProtocolException, URISyntaxException, IOException {

		BHttpResponse response = null;

		JSONObject jsonQuery = null;
		JSONObject jsonTerm = null;
		String strCatalogID = null;
		String strGalleryID = null;

		strCatalogID = task.getCatalogID();
		strCatalogID = CorbitMacroUtil.renderMacroString(strCatalogID, handler, item);

		strGalleryID = task.getGalleryID();
		strGalleryID = strGalleryID == null ? null : CorbitMacroUtil.renderMacroString(strGalleryID, handler, item);

		if (handler != null) {
			handler.log(Level.FINER, "Gets asset original");
		}

		jsonQuery = new JSONObject();
		jsonTerm = createTermObject(task.getAssetID(), task.assetTerms(), handler, item);
		if (jsonTerm != null) {
			jsonQuery.put("term", jsonTerm);
		}

		if (strGalleryID != null && !strGalleryID.isEmpty()) {
			jsonQuery.put("galleryId", strGalleryID);
		}

		if (handler != null) {
			handler.log(Level.FINER, LogUtil.wrapCollapsible("Query", StringUtil.htmlEscape(jsonQuery.toString())));
		}

		try {
			response = execute(PortfolioMethod.ASSET_ORIGINAL, new StringBuilder("catalog/").append(strCatalogID).append("/asset/").append("_original").toString(),
					createParamList("catalog_id", strCatalogID, "async", "false", "query", jsonQuery.toString()), null, false, handler, null);

			handleDownload(response, action, handler, item);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (Exception ex) {
					// Unable to close
				}
			}
		}

		response = null;
		jsonQuery = null;
		jsonTerm = null;
		strCatalogID = null;
		strGalleryID = null;
	}

	/**
	 * Builds and logs the request, sends it and wraps the response. The caller owns the returned
	 * BHttpResponse and must close it, as every caller here does in a finally block.
	 */
	private BHttpResponse execute(final PortfolioMethod methodPortfolio, final String strMethod, final List<KeyValue> lstParameter, final String strBodyEntity, final boolean fJSon, final LogListener logger,
			final OutputStream debugStream) throws URISyntaxException, ClientProtocolException, IOException {

		URI uri = null;
		RequestConfig requestConfig = null;
		HttpRequestBase request = null;
		CloseableHttpResponse response = null;
		BHttpResponse responseWrapper = null;

		// strMethod is relative, for example "auth/login" becomes the path "/api/v1/auth/login".
		uri = createURI(new StringBuilder().append(SUBFOLDER).append(strMethod).toString(), lstParameter);
		StringBuffer strTNoHTML = new StringBuffer();
		StringBuffer strTHTML = new StringBuffer();
		String strLogURI = uri.toString();

		if (lstParameter != null) {

			strTHTML.append("<br />Parameters<table class=\"table table-sm\"><tbody>");
			strTNoHTML.append("\n\tParameters");
			for (PortfolioUtil.KeyValue kv : lstParameter) {
				// Session tokens and API keys are masked in the log
				String strLogValue = kv.getValue();
				if ("session".equals(kv.getKey()) && strLogValue != null && !strLogValue.isEmpty()) {
					// Masks the session in the logged URI by rebuilding the encoded
					// "session=value" pair and replacing it, so "?catalog_id=7&session=abc" is
					// logged as "?catalog_id=7&session=***".
					strLogURI = strLogURI.replace(new URIBuilder().addParameter(kv.getKey(), strLogValue).build().getRawQuery(), kv.getKey() + "=***");
					strLogValue = "***";
				}

				strTHTML.append("<tr>");
				strTHTML.append("<th>").append(StringUtil.htmlEscape(kv.getKey())).append("</th>");
				strTHTML.append("<td>").append(StringUtil.htmlEscape(strLogValue)).append("</td>");
				strTHTML.append("</tr>");

				strTNoHTML.append("\n\t\t").append(kv.getKey()).append("\t\t").append(strLogValue).append("");
			}
			strTHTML.append("</tbody></table>");

		}
		strTHTML.append("<br />URI: <b>").append(StringUtil.htmlEscape(strLogURI)).append("</b><br />");
		strTNoHTML.append("\n\tURI: ").append(strLogURI).append("");

		if (strBodyEntity != null) {

			strTHTML.append("<br />Body: <i>").append(StringUtil.htmlEscape(strBodyEntity)).append("</i><br />");
			strTNoHTML.append("\n\tBody: ").append(strBodyEntity).append("");
		}

		// The same HTML summary goes to the instance logger and, when given, to the handler's
		// listener.
		log(Level.FINER, LogUtil.wrapCollapsible(new StringBuilder().append("Portfolio Call <b>").append(strMethod).append("</b>").toString(), strTHTML.toString()));

		if (logger != null) {
			logger.log(Level.FINER, LogUtil.wrapCollapsible(new StringBuilder().append("Portfolio Call <b>").append(strMethod).append("</b>").toString(), strTHTML.toString()));
		}

		// Only POST gets a body and the JSON content type; for GET and PUT the strBodyEntity is
		// logged but not sent.
		switch (methodPortfolio.getHttpMethod()) {
		case GET:
			request = new HttpGet(uri);
			break;
		case PUT:
			request = new HttpPut(uri);
			break;
		case POST:
			request = new HttpPost(uri);
			if (fJSon) {
				request.setHeader("Content-Type", "application/json");
			}

			// Prepare the entity body if present
			if (strBodyEntity != null && strBodyEntity.length() > 0) {
				((HttpPost) request).setEntity(new StringEntity(strBodyEntity, Charset.forName("UTF-8")));
			}
			break;
		default:
			break;
		}

		// Timeouts are read from the current property values on each request, so changes take
		// effect on the next call.
		requestConfig = RequestConfig.custom().setConnectTimeout(connectionTimeoutProperty()).setSocketTimeout(socketTimeoutProperty()).setConnectionRequestTimeout(connectionRequestTimeoutProperty())
				.build();
		request.setConfig(requestConfig);

		// The client is created on the first call using this URI's scheme, and the one context is
		// reused on every call.
		response = getClient(uri).execute(request, getContext());

		responseWrapper = new BHttpResponse(response);

		// The response summary goes to the listener if one is given, otherwise to the instance
		// logger.
		if (logger != null) {
			logger.log(Level.FINER, LogUtil.wrapCollapsible("Portfolio Response", logResponse(responseWrapper, true)));
		} else {
			log(Level.FINER, LogUtil.wrapCollapsible("Portfolio Response", logResponse(responseWrapper, true)));
		}

		uri = null;
		request = null;
		response = null;

		return responseWrapper;
	}

	public String getAPIKey() {
		return this.apiKeyProperty();
	}

	/**
	 * Looks up an asset stored by updateAssetInHandler during getAssets. Returns null without a
	 * handler, without the map or when the ID is absent; a failing lookup or cast is swallowed and
	 * treated as no map.
	 */
	public static PortfolioAssetModel getAssetFromHandler(final HandlingModel handler, final String strID) {
		if (handler != null) {
			Map<String, PortfolioAssetModel> mapAsset = null;
			try {
				mapAsset = (Map<String, PortfolioAssetModel>) handler.getWeakBucketValue("System.Portfolio.AssetList");
			} catch (Exception ex) {
				// Unable to get parsed assets
			}
			if (mapAsset != null && mapAsset.containsKey(strID)) {
				return mapAsset.get(strID);
			}
		}
		return null;
	}

	/**
	 * Field definitions are fetched first because parseFromJSON needs them to interpret each
	 * asset; all pages are then collected into one list.
	 */
	public List<PortfolioAssetModel> getAssets(final PortfolioTaskGetAssetModel task, final HandlingModel handler, final IItemWrapper item, final String strActionName)
			throws ClientProtocolException, URISyntaxException, IOException, ParseException {

		JSONObject json = null;
		JSONObject jsonTerm = null;
		List<PortfolioFieldDefModel> lstFieldDef = new ArrayList<>();
		List<PortfolioAssetModel> lstData = new ArrayList<>();

		String strCatalogID = null;
		String strGalleryID = null;

		// Could be macro
		strCatalogID = task.getCatalogID();
		strCatalogID = CorbitMacroUtil.renderMacroString(strCatalogID, handler, item);

		strGalleryID = task.getGalleryID();
		strGalleryID = strGalleryID == null ? null : CorbitMacroUtil.renderMacroString(strGalleryID, handler, item);

		if (handler != null) {
			handler.log(Level.FINER, "Gets assets, first gets fields definitions");
		}

		lstFieldDef = getFieldDefinitions(strCatalogID, handler, strActionName);

		json = new JSONObject();
		jsonTerm = createTermObject(task.getAssetID(), task.assetTerms(), handler, item);
		if (jsonTerm != null) {
			json.put("term", jsonTerm);
		}
		if (strGalleryID != null && !strGalleryID.isEmpty()) {
			json.put("galleryId", strGalleryID);
		}
		log(Level.FINER, LogUtil.wrapCollapsible("Gets assets", new StringBuilder().append("Filter: ").append(jsonTerm == null ? "-" : StringUtil.htmlEscape(jsonTerm.toString())).toString()));

		// Get assets
		lstData = new ArrayList<>();
		// Paging starts at offset 0 with the page size given to the constructor.
		getAssets(lstData, lstFieldDef, strCatalogID, json, getPageSize(), 0, handler, strActionName);
		json = null;
		jsonTerm = null;

		lstFieldDef = new ArrayList<>();
		strCatalogID = null;
		strGalleryID = null;

		return lstData;
	}

	/**
	 * Fetches one page, then recurses for the next. The same json object is reused, with pageSize
	 * and startingIndex overwritten on each call. Example: with page size 50 and 120 assets in
	 * total, requests go out at offsets 0, 50 and 100. At offset 100, 150 is not below 120, so
	 * paging stops. Recursion depth equals the number of pages.
	 */
	private void getAssets(final List<PortfolioAssetModel> lstData, final List<PortfolioFieldDefModel> lstFieldDef, final String strCatalogID, final JSONObject json, final int iPageSize,
			final int iOffset, final HandlingModel handler, final String strActionName) throws ClientProtocolException, URISyntaxException, IOException {

		BHttpResponse response = null;
		String strResponse = null;
		JSONObject jsonResponse = null;
		JSONArray jsonArray = null;
		PortfolioAssetModel asset = null;
		int iTotalCount = 0;

		log(Level.FINER, new StringBuilder().append("Gets asset, page size: ").append(iPageSize).append(", current offset: ").append(iOffset).toString());

		json.put("pageSize", iPageSize);
		json.put("startingIndex", iOffset);
		try {

			response = execute(PortfolioMethod.ASSET, new StringBuilder().append("catalog/").append(strCatalogID).append("/asset").toString(), createParamList("catalog_id", strCatalogID),
					json.toString(), true, handler, null);

			try {
				strResponse = response.getRawText();
			} catch (Exception ex) {
				// Unable to get raw text
			}

			// Save data to bucket if present
			if (handler != null) {
				if (strResponse != null) {
					// Raw text, status code and reason of each page overwrite the bucket values
					// under the action name, so after paging they describe the last request.
					handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultRaw").toString(), new BucketString(strResponse));
				}
				handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultCode").toString(),
						new BucketString(new StringBuilder().append(response.getRawResponse().getStatusLine().getStatusCode()).toString()));
				handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultReason").toString(), new BucketString(response.getRawResponse().getStatusLine()
						.getReasonPhrase()));

			}

			jsonResponse = new JSONObject(strResponse);

		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (Exception ex) {
					// Unable to close
				}
			}
		}

		// The parsed JSON is stored again, re-serialised, under resultJSON.
		if (handler != null && jsonResponse != null) {
			handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultJSON").toString(), new BucketString(jsonResponse.toString()));
		}

		// If the total is missing or unreadable, 1 is assumed, so no further page is requested
		// whenever the page size is at least 1.
		try {
			iTotalCount = jsonResponse.getInt("totalNumberOfAssets");
		} catch (Exception ex) {
			log(Level.WARNING, LogUtil.wrapCollapsible("The json parameter <b>totalNumberOfAssets</b> could not be read from json response", new StringBuilder().append("<pre>").append(jsonResponse
					.toString(3)).append("</pre>").toString()));
			iTotalCount = 1;
		}

		// Each element of "assets" becomes one asset model built against the catalog's field
		// definitions.
		jsonArray = jsonResponse.getJSONArray("assets");

		int iM = jsonArray.length();
		for (int i = 0; i < iM; i++) {
			asset = PortfolioAssetModel.parseFromJSON(jsonArray.getJSONObject(i), strCatalogID, lstFieldDef);
			lstData.add(asset);

			// Each asset is also stored in the handler's asset map under its ID, where
			// getAssetFromHandler can find it.
			updateAssetInHandler(handler, asset);
		}

		if (iOffset + iPageSize < iTotalCount) {
			getAssets(lstData, lstFieldDef, strCatalogID, json, iPageSize, iOffset + iPageSize, handler, strActionName);
		}

		response = null;
		strResponse = null;
		jsonResponse = null;
		jsonArray = null;
		asset = null;
	}

	/**
	 * Reads from the static cache only, so it returns null until getFieldDefinitions has loaded
	 * that ID.
	 */
	public static PortfolioFieldDefModel getCachedFieldDefinition(final String strID) {
		return getCachedFieldDefinitions().get(strID);
	}

	/**
	 * Created on first use and kept for the life of the class.
	 */
	public static Map<String, PortfolioFieldDefModel> getCachedFieldDefinitions() {
		if (mmapFieldDef == null) {
			mmapFieldDef = new HashMap<>();
		}
		return mmapFieldDef;
	}

	/**
	 * Turns the catalog call into a list of models; the response is closed after parseCatalogs has
	 * read its text and status line.
	 */
	public List<PortfolioCatalogModel> getCatalogs(final HandlingModel handler, final String strActionName) throws ClientProtocolException, URISyntaxException, IOException {

		BHttpResponse response = null;
		String strResponse = null;

		List<PortfolioCatalogModel> lstData = new ArrayList<>();

		try {
			response = getCatalogsResponse(handler, null);
			try {
				strResponse = response.getRawText();
			} catch (Exception ex) {
				// Unable to get raw text
			}

			lstData = parseCatalogs(strResponse, response.getRawResponse().getStatusLine(), handler, strActionName);

		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (Exception ex) {
					// Unable to close
				}
			}
		}

		return lstData;
	}

	/**
	 * Returned unclosed so callers can inspect it; the caller must close it.
	 */
	public BHttpResponse getCatalogsResponse(final HandlingModel handler, final OutputStream debugStream) throws ClientProtocolException, URISyntaxException, IOException {
		return execute(PortfolioMethod.CATALOG, "catalog", createParamList(), null, false, handler, debugStream);

	}

	/**
	 * Kept for the instance's life, so the scheme of the first request decides between the plain
	 * client and createClientSsl. Later scheme changes through setData do not rebuild it.
	 */
	private CloseableHttpClient getClient(final URI uri) {
		if (mclient == null) {
			try {
				// Different client for SSL scheme
				mclient = uri.getScheme().toLowerCase().startsWith("https") ? createClientSsl() : createClient();
			} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
				e.printStackTrace();
			}
		}
		return mclient;
	}

	private HttpClientContext getContext() {
		if (mcontext == null) {
			mcontext = HttpClientContext.create();
		}
		return mcontext;
	}

	/**
	 * Asks for predefined values too. Every definition also goes into the static cache by ID, and
	 * the list is kept in the handler per catalog, so later calls for the same catalog with the same
	 * handler skip the request.
	 */
	public List<PortfolioFieldDefModel> getFieldDefinitions(final String strCatalogID, final HandlingModel handler, final String strActionName)
			throws ClientProtocolException, URISyntaxException, IOException {

		BHttpResponse response = null;
		JSONArray jsonArray = null;
		List<PortfolioFieldDefModel> lstData = new ArrayList<>();
		PortfolioFieldDefModel fd = null;
		String strResponse = null;

		// The handler copy is keyed by catalog ID, so catalog 12 uses
		// "System.Portfolio.Catalog.FieldDefinitionList.12".
		if (handler != null && handler.getWeakBucketValue("System.Portfolio.Catalog.FieldDefinitionList." + strCatalogID) != null) {
			handler.log(Level.FINER, "Reusing fetched field definitions in handler");
			lstData = (List<PortfolioFieldDefModel>) handler.getWeakBucketValue("System.Portfolio.Catalog.FieldDefinitionList." + strCatalogID);

		} else {

			try {
				response = execute(PortfolioMethod.FIELD_DEFINITION, new StringBuilder().append("catalog/").append(strCatalogID).append("/field_definition").toString(),
						createParamList("catalog_id", strCatalogID, "predefined_values", "true"), null, false, handler, null);
				try {
					strResponse = response.getRawText();
				} catch (Exception ex) {
					handler.log(Level.SEVERE, "Could not get the response text from Portfolio call", ex);
				}

				// Save data to bucket if present
				if (handler != null) {
					if (strResponse != null) {
						handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultRaw").toString(), new BucketString(strResponse));
					}
					handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultCode").toString(),
							new BucketString(new StringBuilder().append(response.getRawResponse().getStatusLine().getStatusCode()).toString()));
					handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultReason").toString(), new BucketString(response.getRawResponse()
							.getStatusLine().getReasonPhrase()));

				}
			} finally {
				if (response != null) {
					try {
						response.close();
					} catch (Exception ex) {
						// Unable to close
					}
				}
			}

			// When no text was read, nothing is parsed, yet the empty list is still stored in the
			// handler below and reused for that catalog.
			if (strResponse != null) {
				jsonArray = new JSONArray(strResponse);

				if (handler != null && jsonArray != null) {
					handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultJSON").toString(), new BucketString(jsonArray.toString()));
				}

				int iM = jsonArray.length();
				for (int i = 0; i < iM; i++) {
					fd = PortfolioFieldDefModel.parseFromJSON(jsonArray.getJSONObject(i));
					// A definition whose ID is already cached replaces the earlier one, as
					// HashMap.put does.
					getCachedFieldDefinitions().put(fd.getID(), fd);
					lstData.add(fd);
				}
			}

			if (handler != null) {
				handler.setWeakBucketValue("System.Portfolio.Catalog.FieldDefinitionList." + strCatalogID, lstData);
			}

		}

		response = null;
		strResponse = null;
		fd = null;

		return lstData;

	}

	/**
	 * Asks the job endpoint for failure details and returns them as a JSON string; runJob calls it
	 * only when a job ended as "failed".
	 */
	private String getJobErrorDetails(final String strJobID, final HandlingModel handler) throws ClientProtocolException, URISyntaxException, IOException {
		BHttpResponse response = null;
		JSONObject json = null;

		if (handler != null) {
			handler.log(Level.FINER, new StringBuilder().append("Gets error details for job '").append(strJobID).append("'").toString());
		}
		try {
			response = execute(PortfolioMethod.JOB_GET_STATUS, new StringBuilder().append("job/").append(strJobID).append("/_errorDetails").toString(), createParamList(), null, false, handler, null);
			json = response.getJSON();
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (Exception ex) {
					// Unable to close
				}
			}
		}

		if (handler != null) {
			handler.log(Level.FINER, LogUtil.wrapCollapsible(new StringBuilder().append("Error details for job '").append(strJobID).append("'").toString(), json == null ? "-null-" : json.toString()));
		}

		response = null;
		return json.toString();
	}

	/**
	 * Returns the job's "status" string; runJob polls this until it is no longer "inProgress".
	 */
	private String getJobStatus(final String strJobID, final HandlingModel handler) throws ClientProtocolException, URISyntaxException, IOException {
		BHttpResponse response = null;
		JSONObject json = null;
		String strStatus = null;

		if (handler != null) {
			handler.log(Level.FINER, new StringBuilder().append("Gets status for job '").append(strJobID).append("'").toString());
		}
		try {
			response = execute(PortfolioMethod.JOB_GET_STATUS, new StringBuilder().append("job/").append(strJobID).append("/_status").toString(), createParamList(), null, false, handler, null);

			if (handler != null) {
				handler.log(Level.FINER, LogUtil.wrapCollapsible(new StringBuilder().append("Status for job '").append(strJobID).append("'").toString(), response.getRawText()));
			}

			json = response.getJSON();

			strStatus = json.getString("status");

			if (handler != null) {
				handler.log(Level.FINER, LogUtil.wrapCollapsible(new StringBuilder().append("Status for job '").append(strJobID).append("'").toString(), json.toString()));
			}

		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (Exception ex) {
					// Unable to close
				}
			}
		}

		response = null;
		json = null;
		return strStatus;
	}

	public Logger getLogger() {
		return mlogger;
	}

	private int getPageSize() {
		return miPageSize;
	}

	/**
	 * Lazily created static pool shared by both client builders and all instances.
	 */
	private static PoolingHttpClientConnectionManager getPoolingConnectionManager() {
		if (mcm == null) {
			mcm = new PoolingHttpClientConnectionManager();

			// Increase max total connection to 200
			mcm.setMaxTotal(200);

			// Increase default max connection per route to 40
			mcm.setDefaultMaxPerRoute(40);
		}
		return mcm;
	}

	/**
	 * Fetches the server's RSA key, reading the modulus as hexadecimal and the exponent as
	 * decimal. iTrialsLeft starts at 1 and the loop runs while it is at least 0, so at most two
	 * attempts are made. The pause runs only when trials remain after the decrement, which never
	 * happens here, so the retry follows at once. ks stays null unless some attempt parsed a key.
	 */
	private RSAPublicKeySpec getPublicKey(final OutputStream debugStream) throws ClientProtocolException, URISyntaxException, IOException {
		BHttpResponse response = null;
		JSONObject json = null;
		String strModulusBase16 = null;
		String strExponent = null;
		RSAPublicKeySpec ks = null;

		int iTrialsLeft = 1;
		boolean fTmpSuccess = true;

		if (debugStream != null) {
			debugStream.write("\n\nInitialization\nGets public key".getBytes());
		}

		do {
			iTrialsLeft--;
			fTmpSuccess = false;
			try {

				response = execute(PortfolioMethod.PUBLIC_KEY, "auth/public-key", null, null, false, null, debugStream);

				// A non-200 status without an exception also leads to a retry, after its body has
				// been parsed.
				fTmpSuccess = response.getRawResponse().getStatusLine().getStatusCode() == 200;

				if (response != null) {
					json = response.getJSON();

					if (debugStream != null) {
						debugStream.write("\n\nPublic Key\n".getBytes());
						debugStream.write(json.toString(4).getBytes());
					}

					strModulusBase16 = json.getString("modulusBase16");

					strExponent = json.getString("exponent");

					ks = new RSAPublicKeySpec(new BigInteger(strModulusBase16, 16), new BigInteger(strExponent));
				}
			} catch (Exception ex) {
				// Error getting public key
				log(Level.WARNING, new StringBuilder().append("Error getting public key from Portfolio (trials left=").append(iTrialsLeft).append(")").toString(), ex);
				try {
					if (iTrialsLeft > 0) {
						Thread.sleep(500);// Wait 0.5 second
					}
				} catch (Exception e2) {
					// Failed to wait
				}

			} finally {
				if (response != null) {
					try {
						response.close();
					} catch (Exception ex) {
						// Unable to close
					}
				}
			}
		} while (iTrialsLeft >= 0 && fTmpSuccess == false);

		response = null;
		json = null;
		strModulusBase16 = null;
		strExponent = null;

		return ks;
	}

	/**
	 * Lazily built; setPublicKey forces creation so the fetched key reaches it.
	 */
	private RSACryptoUtil getRSAUtil() {
		if (mRSA == null) {
			mRSA = new RSACryptoUtil(mfilePrivateRSA, mfilePublicRSA);
		}
		return mRSA;
	}

	public String getSession() {
		return this.sessionProperty();
	}

	/**
	 * Only a 200 status triggers the action; any other status is passed over here without a
	 * message.
	 */
	private void handleDownload(final BHttpResponse response, final ActionPortfolioModel action, final HandlingModel handler, final IItemWrapper item) throws WorkflowRuntimeException {
		if (response.getRawResponse().getStatusLine().getStatusCode() == 200) {
			action.fileDownloaded(response, handler, item);
		}
	}

	/**
	 * An API key counts as logged in regardless of the session.
	 */
	public boolean isLoggedIn() {

		return !getAPIKey().isEmpty() ? true : getSession() != null && !getSession().isEmpty();
	}

	private boolean isSilent() {
		return mfSilent;
	}

	private void log(final Level level, final String strMessage) {
		log(level, strMessage, null);
	}

	/**
	 * Writes only when a logger has been set; otherwise messages are dropped.
	 */
	private void log(final Level level, final String strMessage, final Throwable e) {
		if (getLogger() != null) {
			getLogger().log(level, strMessage, e);
		}
	}

	/**
	 * Returns true at once when an API key or a session exists. Otherwise it logs in, stores the
	 * session parsed from the body, and returns true only for status 200. A body without a
	 * "session" field leaves the session as it was.
	 */
	public boolean login(final String strUser, final String strPassword) throws InvalidKeyException, JSONException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, ClientProtocolException, URISyntaxException, IOException {

		if (!getAPIKey().isEmpty()) {
			return true;
		}

		// Is active?
		if (getSession() != null && !getSession().isEmpty()) {
			// Active session
			return true;
		}
		int iResponseCode = -1;
		BHttpResponse response = null;
		try {

			response = loginResponse(strUser, strPassword, null);
			iResponseCode = response == null ? -1 : response.getRawResponse().getStatusLine().getStatusCode();

			String strResponse = null;
			try {
				strResponse = response.getRawText();
			} catch (Exception ex) {
				// Unable to get raw text
			}
			parseLogin(strResponse);

		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (Exception ex) {
					// Unable to close
				}
			}
		}

		if (iResponseCode == 200) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns null when no login is needed; otherwise returns the last login response unclosed,
	 * for the caller to read and close.
	 */
	public BHttpResponse loginResponse(final String strUser, final String strPassword, final OutputStream debugStream) throws InvalidKeyException, JSONException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, ClientProtocolException, URISyntaxException, IOException {

		if (!getAPIKey().isEmpty()) {
			if (debugStream != null) {
				debugStream.write("Token API Key is used, no login required".getBytes());
			}
			return null;
		}

		// Is active?
		if (getSession() != null && !getSession().isEmpty()) {
			// Active session
			if (debugStream != null) {
				debugStream.write("Session already present".getBytes());
			}
			return null;
		}

		// Polls every 10 ms while holding the instance lock until the background key fetch from
		// resetCache finishes, so the password is encrypted with the fetched key.
		synchronized (this) {
			while (mfLoading) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		BHttpResponse response = null;
		JSONObject json = new JSONObject();
		json.put("userName", strUser);
		// The password is RSA-encrypted with the server's public key and Base64-encoded; the user
		// name is sent as plain JSON.
		json.put("encryptedPassword", Base64.encodeBytes(RSACryptoUtil.encrypt(getRSAUtil().getPublicKey(), strPassword)));

		if (debugStream != null) {
			debugStream.write("Login call {JSON}\n".getBytes());
			debugStream.write(json.toString(4).getBytes());
		}

		// iTrialsLeft starts at 3 and the loop continues while it is at least 0, so up to four
		// attempts are made. A 500 ms pause follows only exceptions that leave trials over, which
		// means after the first two attempts; a non-200 status retries at once.
		int iTrialsLeft = 3;
		boolean fTmpSuccess = true;
		do {
			iTrialsLeft--;
			fTmpSuccess = false;
			try {

				response = execute(PortfolioMethod.LOGIN, "auth/login", null, json.toString(), true, null, debugStream);

				fTmpSuccess = response.getRawResponse().getStatusLine().getStatusCode() == 200;

			} catch (Exception ex) {
				// Error when logging in
				log(Level.WARNING, new StringBuilder().append("Error logging in to Portfolio (trials left=").append(iTrialsLeft).append(")").toString(), ex);
				try {
					if (iTrialsLeft > 0) {
						Thread.sleep(500);// Wait 0.5 second
					}
				} catch (Exception e2) {
					// Failed to wait
				}
			}
		} while (iTrialsLeft >= 0 && fTmpSuccess == false);

		json = null;

		return response;
	}

	/**
	 * Does nothing when an API key is used. The local session is cleared once the request's
	 * parameters hold it, so this instance counts as logged out even if the call fails.
	 */
	public void logout() throws ClientProtocolException, URISyntaxException, IOException {

		if (!getAPIKey().isEmpty()) {
			return;
		}

		BHttpResponse response = null;
		List<PortfolioUtil.KeyValue> lstParameter = createParamList();

		try {
			// Set session to null
			this.setSession(null);

			response = execute(PortfolioMethod.LOGOUT, "auth/logout", lstParameter, null, false, null, null);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (Exception ex) {
					// Unable to close
				}
			}
		}

		response = null;
	}

	/**
	 * Runs logout on a new thread; any failure, errors included, is only logged.
	 */
	public void logoutAsync() {
		new Thread(() -> {
			try {
				logout();
			} catch (Throwable e) {
				log(Level.WARNING, "Could not logout", e);
			}
		}).start();
	}

	/**
	 * Builds the response summary as HTML or as tab-indented text. The body is cut to its first
	 * 4000 characters and XML-escaped in both forms, so a 10000-character body logs characters 0
	 * to 3999.
	 */
	private String logResponse(final BHttpResponse response, final boolean fHTML) {
		StringBuffer strRes = new StringBuffer();
		StringBuffer strT = new StringBuffer();
		if (response != null) {
			for (Header hdr : response.getRawResponse().getAllHeaders()) {
				if (fHTML) {
					strT.append(LogUtil.wrapDiv(Level.INFO, new StringBuilder().append(StringUtil.htmlEscape(hdr.getName())).append(": <b>").append(StringUtil.htmlEscape(hdr.getValue())).append("</b>")
							.toString(), null));
				} else {
					strT.append(new StringBuilder().append("\n\t\t").append(hdr.getName()).append(": ").append(hdr.getValue()).toString());
				}

			}
			if (fHTML) {
				strRes.append("<div>Response status: ").append(response.getRawResponse().getStatusLine().getStatusCode()).append(" ")
						.append(response.getRawResponse().getStatusLine().getReasonPhrase()).append("</div>");
				strRes.append(LogUtil.wrapCollapsible("Response headers", strT.toString()));

				try {
					strRes.append(LogUtil.wrapCollapsible("Response raw",
							LUtil.xmlEscape(response.getRawText().length() > 4000 ? response.getRawText().substring(0, 4000) : response.getRawText(), true)));
				} catch (IOException e) {
					// Could not get out text
				}
			} else {
				strRes.append("\n\tResponse status: ").append(response.getRawResponse().getStatusLine().getStatusCode()).append(" ")
						.append(response.getRawResponse().getStatusLine().getReasonPhrase()).append("");
				strRes.append(new StringBuilder().append("\n\tResponse headers").append(strT.toString()).toString());

				try {
					strRes.append(new StringBuilder().append("\n\tResponse raw: ")
							.append(LUtil.xmlEscape(response.getRawText().length() > 4000 ? response.getRawText().substring(0, 4000) : response.getRawText(), true)).toString());
				} catch (IOException e) {
					// Could not get out text
				}
			}
		}
		strT = null;
		return strRes.toString();
	}

	/**
	 * Returns an empty list for a null body. The body must be a JSON array: other text is reported
	 * on standard error, and then the JSONArray constructor throws JSONException.
	 */
	public List<PortfolioCatalogModel> parseCatalogs(final String strResponse, final StatusLine statusline, final HandlingModel handler, final String strActionName)
			throws ClientProtocolException, URISyntaxException, IOException {
		JSONArray json = null;
		int iM;
		List<PortfolioCatalogModel> lstData = new ArrayList<>();

		if (strResponse == null) {
			return lstData;
		}

		// Save data to bucket if present
		if (handler != null) {
			if (strResponse != null) {
				handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultRaw").toString(), new BucketString(strResponse));
			}

			handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultCode").toString(), new BucketString(new StringBuilder().append(statusline
					.getStatusCode()).toString()));
			handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultReason").toString(), new BucketString(statusline.getReasonPhrase()));
		}

		if (strResponse != null) {
			if (strResponse == null || !strResponse.startsWith("[")) {
				System.err.println(new StringBuilder().append("Portfolio response is not an array: ").append(strResponse).toString());
			}
			json = new JSONArray(strResponse);

			if (handler != null && json != null) {
				handler.setStrongBucketValue(new StringBuilder().append(strActionName).append(".portfolio.call.resultJSON").toString(), new BucketString(json.toString()));
			}

			iM = json.length();
			for (int i = 0; i < iM; i++) {
				lstData.add(PortfolioCatalogModel.parseFromJSON(json.getJSONObject(i)));
			}
		}
		json = null;

		return lstData;
	}

	/**
	 * Stores the "session" field of a JSON login body; a missing field or invalid JSON leaves the
	 * session as it was.
	 */
	public void parseLogin(final String strResponse) {

		if (strResponse != null) {
			try {
				JSONObject json = new JSONObject(strResponse);

				// Set session
				this.setSession(json.getString("session"));
			} catch (Exception ex) {
				// Incorrect data
			}
		}
	}

	public RSAPublicKeySpec publicKeyProperty() {
		return mpropPublicKey;
	}

	/**
	 * Returns early when silent or when an API key is set. Otherwise it clears the key and fetches
	 * a new one on a new thread. mfLoading is set inside the lock before the thread starts, so a
	 * login starting afterwards waits for the result.
	 */
	private void resetCache(final OutputStream debugStream) {
		if (isSilent()) {
			return;
		}

		if (getAPIKey() != null && !getAPIKey().isEmpty()) {
			return;
		}

		this.setPublicKey(null);

		// Init in a separate thread
		synchronized (this) {
			mfLoading = true;
			new Thread(() -> {

				// With no server address nothing is fetched and the key stays null.
				if (serverAddressProperty().isEmpty()) {
					mfLoading = false;
					return;
				}
				try {
					RSAPublicKeySpec ks = getPublicKey(debugStream);
					Thread.sleep(2); // Wait for 2ms
					setPublicKey(ks);
				} catch (Exception e) {
					// Unable to get any public key
					e.printStackTrace();
				} finally {
					// Cleared in finally so a failed fetch does not leave loginResponse waiting.
					mfLoading = false;
				}
			}).start();
		}

	}

	/**
	 * Posts the query and job to job/run, reads the jobId, then polls getJobStatus every 100 ms;
	 * the loop ends only when another status comes back or a call throws. A "cancelled" or
	 * "failed" outcome is recorded in the bucket under the model's name. Errors while reading or
	 * polling are logged, not thrown, so the status code and reason are still stored.
	 */
	private void runJob(final PortfolioTaskUpdateFileNameModel task, final HandlingModel handler, final IItemWrapper item, final IPropertyModel mod, final JSONObject jsonJob)
			throws ClientProtocolException, URISyntaxException, IOException, ParseException {

		BHttpResponse response = null;
		JSONObject json = null;
		JSONObject jsonQuery = null;
		JSONObject jsonTerm = null;

		String strJobID = null;

		String strCatalogID = null;

		String strGalleryID = null;
		String strJobStatus = null;

		strCatalogID = task.getCatalogID();
		strCatalogID = CorbitMacroUtil.renderMacroString(strCatalogID, handler, item);

		if (mod != null) {
			mod.log(Level.FINER, new StringBuilder().append("Has catalog ID: <b>").append(strCatalogID).append("</b>").toString());
		}

		strGalleryID = task.getGalleryID();
		strGalleryID = strGalleryID == null ? null : CorbitMacroUtil.renderMacroString(strGalleryID, handler, item);

		if (mod != null && strGalleryID != null && !strGalleryID.isEmpty()) {
			mod.log(Level.FINER, new StringBuilder().append("Has gallery ID: <b>").append(strGalleryID).append("</b>").toString());
		}

		json = new JSONObject();
		jsonQuery = new JSONObject();

		jsonTerm = createTermObject(task.getAssetID(), task.assetTerms(), handler, item);
		if (jsonTerm != null) {

			if (mod != null) {
				mod.log(Level.FINER, LogUtil.wrapCollapsible("Has term", StringUtil.htmlEscape(jsonTerm.toString())));
			}
			jsonQuery.put("term", jsonTerm);
		}

		if (strGalleryID != null && !strGalleryID.isEmpty()) {
			jsonQuery.put("galleryId", strGalleryID);
		}

		json.put("query", jsonQuery);

		json.put("job", jsonJob);

		if (mod != null) {
			mod.log(Level.FINER, LogUtil.wrapCollapsible("Caller JSON is ready", StringUtil.htmlEscape(json.toString())));
		}

		if (handler != null) {
			handler.log(Level.FINER, LogUtil.wrapCollapsible("Updates file name", StringUtil.htmlEscape(json.toString())));
		}
		try {
			// The catalog goes in the "catalog" parameter here, not "catalog_id" as in the catalog
			// endpoints.
			response = execute(PortfolioMethod.JOB_RUN, "job/run", createParamList("catalog", strCatalogID), json.toString(), true, handler, null);

			try {
				// The job ID comes from the run response; if it is missing, getString throws and
				// the catch below logs it.
				strJobID = response.getJSON().getString("jobId");

				do {
					Thread.sleep(100);
					strJobStatus = getJobStatus(strJobID, handler);
				} while (strJobStatus.equals("inProgress"));

				if ("cancelled".equals(strJobStatus)) {
					handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.resultText").toString(), new BucketString("Job cancelled"));
				}

				if ("failed".equals(strJobStatus)) {
					handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.error.json").toString(), new BucketString(getJobErrorDetails(strJobID, handler)));
				}

			} catch (Exception ex) {
				if (handler != null) {
					handler.log(Level.SEVERE, "Error when running job", ex);
				}
			}

			if (handler != null && mod != null) {
				if (strJobID != null) {
					handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.jobID").toString(), new BucketString(strJobID));
				}

				handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.resultCode").toString(),
						new BucketString(new StringBuilder().append(response.getRawResponse().getStatusLine().getStatusCode()).toString()));
				handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.resultReason").toString(), new BucketString(response.getRawResponse()
						.getStatusLine().getReasonPhrase()));

			}

		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (Exception ex) {
					// Unable to close
				}
			}
		}

		response = null;
		json = null;
		jsonQuery = null;
		jsonTerm = null;
		strJobID = null;
		strCatalogID = null;
		strGalleryID = null;
		strJobStatus = null;
	}

	public String schemeProperty() {
		if (mpropScheme == null) {
			mpropScheme = new String("http");
		}
		return mpropScheme;
	}

	public String serverAddressProperty() {
		if (mpropServerAddress == null) {
			mpropServerAddress = new String("");
		}
		return mpropServerAddress;
	}

	public Integer serverPortProperty() {
		if (mpropServerPort == null) {
			// Port 8090 is used when none is set, both here and in setData.
			mpropServerPort = 8090;
		}
		return mpropServerPort;
	}

	public String sessionProperty() {
		if (mpropSession == null) {
			mpropSession = new String("");
		}
		return mpropSession;
	}

	public void setAPIKey(final String str) {
		this.mpropAPIKey = str;
	}

	/**
	 * Null arguments fall back to http, an empty address and port 8090. The call then starts the
	 * background key fetch, so it has to come before login.
	 */
	public void setData(final String strScheme, final String strAddress, final Integer iPort, final OutputStream debugStream) {
		mpropScheme = strScheme == null ? "http" : strScheme;
		mpropServerAddress = strAddress == null ? "" : strAddress;
		mpropServerPort = iPort == null ? 8090 : iPort.intValue();

		resetCache(debugStream);
	}

	public void setLogger(final Logger logger) {
		mlogger = logger;
	}

	/**
	 * Also hands the key to the RSA helper, creating the helper if needed; resetCache calls this
	 * with null before fetching.
	 */
	public void setPublicKey(final RSAPublicKeySpec data) {
		mpropPublicKey = data;

		// Update RSA Util
		getRSAUtil().setPublicKeySpec(mpropPublicKey);
	}

	private void setSession(final String str) {
		mpropSession = str;

	}

	private void setSilent(final boolean fSilent) {
		this.mfSilent = fSilent;
	}

	public Integer socketTimeoutProperty() {
		if (mpropSocketTimeout == null) {
			mpropSocketTimeout = 120000;
		}
		return mpropSocketTimeout;
	}

	/**
	 * Adds or replaces the asset under its ID in the handler's map and stores the map back,
	 * creating the map on first use.
	 */
	private void updateAssetInHandler(final HandlingModel handler, final PortfolioAssetModel asset) {
		if (handler != null) {
			Map<String, PortfolioAssetModel> mapAsset = null;

			try {
				mapAsset = (Map<String, PortfolioAssetModel>) handler.getWeakBucketValue("System.Portfolio.AssetList");
			} catch (Exception ex) {
				// Unable to get parsed assets
			}

			if (mapAsset == null) {
				mapAsset = new HashMap<>();
			}

			mapAsset.put(asset.getID(), asset);

			handler.setWeakBucketValue("System.Portfolio.AssetList", mapAsset);
		}
	}

	/**
	 * Sends one request holding the query and a list of field changes to the updateFieldValues
	 * endpoint; the response is recorded in the bucket only when both handler and mod are given.
	 */
	public void updateAssets(final PortfolioTaskUpdateAssetModel task, final HandlingModel handler, final IItemWrapper item, final IPropertyModel mod)
			throws ClientProtocolException, URISyntaxException, IOException, ParseException {

		BHttpResponse response = null;
		JSONObject json = null;
		JSONObject jsonQuery = null;
		JSONObject jsonTerm = null;
		JSONArray jsonChangesArray = null;
		JSONObject jsonChange = null;
		JSONArray jsonChangeExistingArray = null;
		JSONArray jsonChangeNewArray = null;
		String strResponse = null;

		List<String> lstValue = new ArrayList<>();

		String strCatalogID = null;

		String strGalleryID = null;
		String strTmp = null;

		strCatalogID = task.getCatalogID();
		strCatalogID = CorbitMacroUtil.renderMacroString(strCatalogID, handler, item);

		if (mod != null) {
			mod.log(Level.FINER, new StringBuilder().append("Has catalog ID: <b>").append(strCatalogID).append("</b>").toString());
		}

		strGalleryID = task.getGalleryID();
		strGalleryID = strGalleryID == null ? null : CorbitMacroUtil.renderMacroString(strGalleryID, handler, item);

		if (mod != null && strGalleryID != null && !strGalleryID.isEmpty()) {
			mod.log(Level.FINER, new StringBuilder().append("Has gallery ID: <b>").append(strGalleryID).append("</b>").toString());
		}

		json = new JSONObject();
		jsonQuery = new JSONObject();
		jsonTerm = createTermObject(task.getAssetID(), task.assetTerms(), handler, item);
		if (jsonTerm != null) {

			if (mod != null) {
				mod.log(Level.FINER, LogUtil.wrapCollapsible("Has term", StringUtil.htmlEscape(jsonTerm.toString())));
			}
			jsonQuery.put("term", jsonTerm);
		}

		if (strGalleryID != null && !strGalleryID.isEmpty()) {
			jsonQuery.put("galleryId", strGalleryID);
		}

		json.put("query", jsonQuery);
		// embed is sent as the string "true" or "false", not as a JSON boolean.
		json.put("embed", task.isEmbedOriginal() ? "true" : "false");

		jsonChangesArray = new JSONArray();
		for (PortfolioAssetChangeActionModel change : task.assetChanges()) {

			if (mod != null) {
				mod.log(Level.FINER, LogUtil.wrapCollapsible("Adds change action", change.toHTMLString()));
			}

			jsonChange = new JSONObject();

			// Changes without an action are skipped after being logged, so they never reach the
			// request.
			if (change.getAction() == null) {
				continue; // No action set
			}

			jsonChange.put("action", change.getAction().getValue());

			strTmp = change.getFieldName();
			strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
			jsonChange.put("field", strTmp);

			jsonChangeExistingArray = new JSONArray();
			// existingValues and newValues are included only when the configured value is
			// non-empty; each is macro-rendered and split at "|".
			if (change.getExistingValue() != null && !change.getExistingValue().isEmpty()) {
				strTmp = change.getExistingValue();
				strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
				lstValue.clear();
				lstValue = StringUtil.separateList(strTmp, "|", null, true, false);
				for (String strValue : lstValue) {
					jsonChangeExistingArray.put(strValue);
				}
				jsonChange.put("existingValues", jsonChangeExistingArray);
			}

			if (change.getNewValue() != null && !change.getNewValue().isEmpty()) {
				jsonChangeNewArray = new JSONArray();
				strTmp = change.getNewValue();
				strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);

				if (mod != null) {
					mod.log(Level.FINER, new StringBuilder().append("New value: ").append(strTmp).toString());
				}

				lstValue.clear();
				lstValue = StringUtil.separateList(strTmp, "|", null, true, false);

				if (mod != null) {
					mod.log(Level.FINER, new StringBuilder().append("New value list: ").append(lstValue).toString());
				}

				for (String strValue : lstValue) {
					jsonChangeNewArray.put(strValue);
				}
				jsonChange.put("newValues", jsonChangeNewArray);
			}

			jsonChangesArray.put(jsonChange);
		}

		json.put("changes", jsonChangesArray);

		if (mod != null) {
			mod.log(Level.FINER, LogUtil.wrapCollapsible("Caller JSON is ready", StringUtil.htmlEscape(json.toString())));
		}

		if (handler != null) {
			handler.log(Level.FINER, LogUtil.wrapCollapsible("Updates assets", StringUtil.htmlEscape(json.toString())));
		}

		try {

			// Catalog-scoped path, so catalog 7 posts to
			// "/api/v1/catalog/7/asset/updateFieldValues".
			response = execute(PortfolioMethod.ASSET, new StringBuilder().append("catalog/").append(strCatalogID).append("/asset/").append("updateFieldValues").toString(),
					createParamList("catalog_id", strCatalogID), json.toString(), true, handler, null);

			try {
				strResponse = response.getRawText();
			} catch (Exception ex) {
				// Unable to get raw text
			}

			// Save data to bucket if present
			if (handler != null && mod != null) {
				if (strResponse != null) {
					handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.resultRaw").toString(), new BucketString(strResponse));
				}

				handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.resultCode").toString(),
						new BucketString(new StringBuilder().append(response.getRawResponse().getStatusLine().getStatusCode()).toString()));
				handler.setStrongBucketValue(new StringBuilder().append(mod.getName()).append(".portfolio.call.resultReason").toString(), new BucketString(response.getRawResponse().getStatusLine()
						.getReasonPhrase()));

			}
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (Exception ex) {
					// Unable to close
				}
			}
		}

		response = null;
		json = null;
		jsonQuery = null;
		jsonTerm = null;
		jsonChangesArray = null;
		jsonChange = null;
		jsonChangeExistingArray = null;
		jsonChangeNewArray = null;
		strResponse = null;

		lstValue = null;

		strCatalogID = null;

		strGalleryID = null;
		strTmp = null;
	}

	/**
	 * Builds a job that renames the original using the rendered file name as the front text,
	 * followed by a download task, and runs it through runJob. handler and item must be non-null,
	 * since the description reads the workflow and item names.
	 */
	public void updateFileName(final PortfolioTaskUpdateFileNameModel task, final HandlingModel handler, final IItemWrapper item, final IPropertyModel mod)
			throws ClientProtocolException, URISyntaxException, IOException, ParseException {

		JSONObject jsonJob = null;
		JSONArray jsonTaskArray = null;
		JSONObject jsonTask = null;
		JSONArray jsonTaskSettingArray = null;
		JSONObject jsonTaskSetting = null;
		String strNewFileName = null;

		jsonJob = new JSONObject();

		jsonJob.put("description", new StringBuilder().append("Corbit file name change from workflow ").append(handler.getWorkflow().getName()).append(" for item ").append(item.getName())
				.toString());

		jsonJob.put("sourceImage", "original");

		jsonTaskArray = new JSONArray();

		// Set regular name
		jsonTask = new JSONObject();
		jsonTask.put("type", "rename");
		// The catalog ID is macro-rendered here for the task, in addition to runJob's own
		// rendering for the request parameter.
		jsonTask.put("catalogId", CorbitMacroUtil.renderMacroString(task.getCatalogID(), handler, item));

		jsonTaskSettingArray = new JSONArray();

		jsonTaskSetting = new JSONObject();
		jsonTaskSetting.put("name", "frontRenameType");
		jsonTaskSetting.put("value", "text");
		jsonTaskSettingArray.put(jsonTaskSetting);

		jsonTaskSetting = new JSONObject();
		jsonTaskSetting.put("name", "frontRenameValue");
		strNewFileName = task.getFileName();
		strNewFileName = CorbitMacroUtil.renderMacroString(strNewFileName, handler, item);
		jsonTaskSetting.put("value", strNewFileName);
		jsonTaskSettingArray.put(jsonTaskSetting);

		jsonTask.put("settings", jsonTaskSettingArray);

		jsonTaskArray.put(jsonTask);

		// Add download file

		jsonTask = new JSONObject();
		jsonTask.put("type", "download");

		jsonTaskArray.put(jsonTask);

		jsonJob.put("tasks", jsonTaskArray);

		runJob(task, handler, item, mod, jsonJob);
		jsonJob = null;
		jsonTaskArray = null;
		jsonTask = null;
		jsonTaskSettingArray = null;
		jsonTaskSetting = null;

	}

	/**
	 * Key and value pair used as a URL query parameter; both are set once in the constructor.
	 */
	public static class KeyValue {
		private String mstrKey;
		private String mstrValue;

		public KeyValue(final String strKey, final String strValue) {
			mstrKey = strKey;
			mstrValue = strValue;
		}

		/**
		 * Same pairing as createParamList, with an odd last argument dropped, but without the
		 * session pair.
		 */
		public static List<KeyValue> createList(final String... keyValuePair) {
			List<KeyValue> lst = new ArrayList<>();
			if (keyValuePair != null) {
				int iM = keyValuePair.length / 2;
				for (int i = 0; i < iM; i++) {
					lst.add(new KeyValue(keyValuePair[i * 2], keyValuePair[i * 2 + 1]));
				}
				return lst;
			} else {
				return lst;
			}

		}

		public String getKey() {
			return mstrKey;
		}

		public String getValue() {
			return mstrValue;
		}

	}

}
