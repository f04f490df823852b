package se.obmevo.corbit.common.cargo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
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
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import se.obmevo.IFileItem;
import se.obmevo.LogListener;
import se.obmevo.auth.JCIFSNTLMSchemeFactory;
import se.obmevo.cargo.system.MetadataModel;
import se.obmevo.cargo.system.Profile;
import se.obmevo.cargo.system.Status;
import se.obmevo.corbit.common.IFileTrainFileItem;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.core.LUtil;
import se.obmevo.core.rsa.RSACryptoUtil;
import se.obmevo.http.BHttpResponse;
import se.obmevo.http.HttpMethod;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.www.LHttpUtil;

/**
 * Used to call Cargo. Access is done with a session token.
 */
public class CargoUtil {

  /* Settings and properties */
  private HttpClientContext mcontext;
  private CloseableHttpClient mclient;

  private String mpropScheme;
  private String mpropServerAddress;
  private Integer mpropServerPort;
  private String mpropServerPath;
  private String mpropSession;
  private Integer mpropConnectionTimeout;
  private Integer mpropConnectionRequestTimeout;
  private Integer mpropSocketTimeout;

  private Logger mlogger = null;

  private boolean mfSilent = false;

  private static PoolingHttpClientConnectionManager mcm;

  /* The key-spec to use for communication */
  private RSAPublicKeySpec mpropPublicKey;

  /* RSA-related properties. */
  private File mfilePrivateRSA, mfilePublicRSA;

  /* The page size */
  private int miPageSize;

  /* The RSA-crypto util */
  private RSACryptoUtil mRSA;

	/**
	 * Creates a new CargoUtil instance.
	 * 
	 * @param filePrivateRSA The private RSA key-file
	 * @param filePublicRSA The public RSA key-file
	 * @param iPageSize The page size
	 */
  public CargoUtil(File filePrivateRSA, File filePublicRSA, int iPageSize) {
    mfilePrivateRSA = filePrivateRSA;
    mfilePublicRSA = filePublicRSA;
    miPageSize = iPageSize;
  }

  public Integer connectionRequestTimeoutProperty() {
    if (mpropConnectionRequestTimeout == null) {
      mpropConnectionRequestTimeout = 60000;
    }
    return mpropConnectionRequestTimeout;
  }

  public Integer connectionTimeoutProperty() {
    if (mpropConnectionTimeout == null) {
      mpropConnectionTimeout = 5000;
    }
    return mpropConnectionTimeout;
  }

	/**
	 * Returns a new instance of a non-SSL client.
	 * 
	 * @return A non-SSL client.
	 */
  protected static CloseableHttpClient createClient() {
    Registry<AuthSchemeProvider> authSchemeRegistry =
        RegistryBuilder.<AuthSchemeProvider>create()
            .register("NTLM", new JCIFSNTLMSchemeFactory())
            .register("Basic", new BasicSchemeFactory())
            .register("Digest", new DigestSchemeFactory())
            .register("Negotiate", new SPNegoSchemeFactory())
            .register("Kerberos", new KerberosSchemeFactory()).build();

    return HttpClients.custom().setDefaultAuthSchemeRegistry(authSchemeRegistry)
        .setConnectionManager(getPoolingConnectionManager()).build();
  }

	/**
	 * Returns a new instance of a SSL client.
	 * 
	 * @return A SSL client
	 */
  protected static CloseableHttpClient createClientSsl() throws KeyManagementException,
      NoSuchAlgorithmException, KeyStoreException {
    SSLContext sslContext = SSLContextBuilder.create().build();

    HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
    SSLConnectionSocketFactory connectionFactory =
        new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

    return HttpClients.custom().setSSLSocketFactory(connectionFactory)
        .setConnectionManager(getPoolingConnectionManager()).build();
  }

	/**
	 * Creates the list of parameters for a call to the servlet
	 * 
	 * @param keyValuePair Alternating list of key-value parameters
	 * @return A list of KeyValue objects
	 */
  public List<KeyValue> createParamList(String... keyValuePair) {
    List<KeyValue> lst = new ArrayList<KeyValue>();
    if (keyValuePair != null) {
      int iM = keyValuePair.length / 2;
      for (int i = 0; i < iM; i++) {
        lst.add(new KeyValue(keyValuePair[i * 2], keyValuePair[i * 2 + 1]));
      }
    }
    if (sessionProperty() != null && !sessionProperty().isEmpty()) {
      lst.add(new KeyValue("suid", sessionProperty()));
    }
    return lst;
  }

	/**
	 * Creates the URI for a call to the Cargo servlet.
	 * 
	 * @param strMethod The servlet path
	 * @param lstParameter The URL-parameters
	 * @return The URI
	 */
  private URI createURI(String strMethod, List<KeyValue> lstParameter) throws URISyntaxException {
    URI uri;
    URIBuilder builder =
        new URIBuilder().setScheme(schemeProperty()).setHost(serverAddressProperty())
            .setPort(serverPortProperty())
            .setPath((strMethod.isEmpty() || strMethod.startsWith("/") ? "" : "/")
                + strMethod);
    if (lstParameter != null)
      for (KeyValue kv : lstParameter)
        if (kv.getValue() != null)
          builder.addParameter(kv.getKey(), kv.getValue());
    uri = builder.build();
    return uri;
  }

	/**
	 * Adds a file (or reference to a file) into a job in the reckognition engine.
	 * 
	 * @param file The file that are added to the job, encapsulated in an IFileItem object
	 * @param iJobID The job-id where the file should be added
	 * @param iStatusID The status-id of the file
	 * @param strLocation The file reference (optional)
	 * @param mapJobMeta Meta-data of the job (optional)
	 * @param mapFileMeta Meta-data of the file (optional)
	 * @return true if the operation succeeded, otherwise false.
	 */
  public boolean doAddFileToJob(IFileItem file, int iJobID, int iStatusID, String strLocation,
      Map<Integer, String> mapJobMeta, Map<Integer, String> mapFileMeta) {
    BHttpResponse response = null;
    String strR = null;

    List<KeyValue> lstParam = null;
    boolean fFile = false;
    lstParam =
        createParamList("cargoRequest", "uploadFile", "waitForThumbnail", "false",
            "jobID", "" + iJobID,
            "statusID", "" + iStatusID);
    if (strLocation != null && !strLocation.isEmpty()) {
      lstParam.add(new KeyValue("fileLocation",
          FTUtil.win2macPath(strLocation)));
    }
    if (file != null) {
      lstParam.add(new KeyValue("originalFileName", file
          .getFileName()));
      lstParam.add(new KeyValue("file", file));
      fFile = true;
    }

    if (mapJobMeta != null) {
      for (Integer strK : mapJobMeta.keySet()) {
        lstParam.add(new KeyValue("jobMetaID_" + strK,
            mapJobMeta.get(strK)));
      }
    }

    if (mapFileMeta != null) {
      for (Integer strK : mapFileMeta.keySet()) {
        lstParam.add(new KeyValue("fileMetaID_" + strK,
            mapFileMeta.get(strK)));
      }
    }

    try {
      response =
          fFile ? executeWithFile(CargoMethod.ADD_FILE_TO_JOB, serverPathProperty(),
              lstParam, null) : execute(CargoMethod.ADD_FILE_TO_JOB, serverPathProperty(),
              lstParam, null, false, null);

      strR = response.getRawText();
      log(Level.FINER, LUtil.logWrapCollapsible("Response from Cargo Server", strR));
    } catch (Exception e) {
      log(Level.WARNING, "Error adding file to job in Cargo", e);
    } finally {
      if (response != null) {
        try {
          response.close();
        } catch (Exception e) {
        }
      }
    }
    response = null;
    return "0".equals(strR);
  }

	/**
	 * Attaches a file to a file in Cargo.
	 * 
	 * @param strCargoFileName The name of the file in Cargo
	 * @param strAttachmentPath The path of the attachment
	 * @param strAttachmentName The name of the attachment
	 * @return true if the operation succeeded, otherwise false.
	 */
  public boolean doAttachFileToFile(String strCargoFileName, String strAttachmentPath,
      String strAttachmentName) {
    BHttpResponse response = null;
    String strR = null;

    List<KeyValue> lstParam = null;
    lstParam =
        createParamList("cargoRequest",
            "attachFile", "fileName", strCargoFileName,
            "attachmentPath", strAttachmentPath, "attachmentName", strAttachmentName);

    try {
      response =
          execute(CargoMethod.ATTACH_FILE_TO_FILE, serverPathProperty(), lstParam, null,
              false, null);

      strR = response.getRawText();
      log(Level.FINER, LUtil.logWrapCollapsible("Response from Cargo Server", strR));
    } catch (Exception e) {
      log(Level.WARNING, "Error adding file to job in Cargo", e);
    } finally {
      if (response != null) {
        try {
          response.close();
        } catch (Exception e) {
        }
      }
    }
    response = null;
    return "0".equals(strR);
  }

  /**
   * Creates a new job in the reckognition engine.
   * 
   * @param iProfileID The profile-ID
   * @param fCreateEmptyJob Whether to create an empty job (not used)
   * @param fCollectEmailAttachments Whether to collect email attachments (not used)
   * @param mapJobMeta Meta-data of the job
   * @param lstFile List of files to add
   * @return The job-ID in Cargo
   */
  public int doCreateJob(int iProfileID, boolean fCreateEmptyJob,
      boolean fCollectEmailAttachments, Map<Integer, String> mapJobMeta,
      List<IFileItem> lstFile) {
    BHttpResponse response = null;
    JSONObject json = null;

    int iJobID = 0;

    List<KeyValue> lstParam =
        createParamList("cargoRequest", "createJob", "profileID", "" + iProfileID,
            "fileCount", "" + lstFile.size());

    // Add custom job meta-data
    if (mapJobMeta != null) {
      for (Integer strK : mapJobMeta.keySet()) {
        lstParam.add(new KeyValue("jobMetaID_" + strK,
            mapJobMeta.get(strK)));
      }
    }

    try {
      response =
          execute(CargoMethod.CREATE_JOB, serverPathProperty(), lstParam, null, false,
              null);
      log(Level.FINER, "Response fetched from create job call");

      json = response.getJSON();
      log(Level.FINER, LUtil.logWrapCollapsible("Response from Cargo Server", json == null
          ? (response == null ? "No response" : response.getRawText())
          : json.toString(4)));

      iJobID = json.getJSONArray("jobIDList").getInt(0);
    } catch (Exception e) {
      log(Level.WARNING, "Error creating job in Cargo", e);
    } finally {
      if (response != null) {
        try {
          response.close();
        } catch (Exception e) {
        }
      }
    }
    if (iJobID > 0) {
      if (!lstFile.isEmpty()) {
        // If there are items to add
        for (IFileItem file : lstFile) {
          log(Level.FINER, "Adds job file " + file.getFileName());
          doAddFileToJob(file, iJobID, -1, null, null, null);
        }
      }
    }
    response = null;
    return iJobID;
  }

	/**
	 * Forces an update of jobs or files in Cargo.
	 * 
	 * @param strJobID The job-id to update or null
	 * @param strFileIDs The comma-separated list of file-ids to update or null
	 * @return true if the operation succeeded, otherwise false.
	 */
  public boolean doForceUpdate(String strJobID, String strFileIDs) {
    BHttpResponse response = null;
    String strR = null;

    List<KeyValue> lstParam =
        createParamList("cargoRequest", "forceUpdate");
    if (strJobID != null && !strJobID.isBlank()) {
      lstParam.add(new KeyValue("jobID", strJobID));
    }
    if (strFileIDs != null && !strFileIDs.isBlank()) {
      lstParam.add(new KeyValue("fileID", strFileIDs));
    }
    try {
      response =
          execute(CargoMethod.FORCE_UPDATE, serverPathProperty(), lstParam, null, false,
              null);

      strR = response.getRawText();
      log(Level.FINER, LUtil.logWrapCollapsible("Response from Cargo Server", strR));
    } catch (Exception e) {
      log(Level.WARNING, "Error adding file to job in Cargo", e);
    } finally {
      if (response != null) {
        try {
          response.close();
        } catch (Exception e) {
        }
      }
    }
    response = null;
    return "0".equals(strR);
  }

  /**
   * Handshakes the Cargo servlet and retrieves a session-id for future queries.
   * 
   * @param strUser The user
   * @param strPassword The password
   * @return true if the handshake was successful, false if not.
   */
  public boolean doLogin(String strUser, String strPassword)
      throws InvalidKeyException, JSONException, NoSuchAlgorithmException,
      NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
      ClientProtocolException, URISyntaxException, IOException {

    String strR = null;

    if (sessionProperty() != null && !sessionProperty().isEmpty()) {
      return true;
    }

    BHttpResponse response = null;
    int iResponseCode = -1;
    int iTrialsLeft = 1;
    boolean fTmpSuccess = true;
    do {
      iTrialsLeft--;
      fTmpSuccess = false;
      try {
        response =
            execute(
                CargoMethod.LOGIN,
                serverPathProperty(),
                createParamList("cargoRequest",
                    "cargoLogin", "client",
                    "external",
                    "clientServerAPIVersion", "1", "user",
                    strUser, "pw", strPassword), null, false, null);
        strR = response.getRawText();
        iResponseCode = response.getRawResponse().getStatusLine().getStatusCode();
        fTmpSuccess = iResponseCode == 200;
        if (response != null) {
          // Extracts the session-id between the suid tags
          int iS = strR.indexOf("<suid>");
          if (iS >= 0) {
            iS += 6;
            int iE = strR.indexOf("</suid>", iS);
            setSession(strR.substring(iS, iE));
          }

        }

      } catch (Exception e) {
        log(Level.WARNING, "Error logging in to Cargo (trials left=" + iTrialsLeft + ")", e);
        try {
          if (iTrialsLeft > 0) {
            Thread.sleep(500);
          }
        } catch (Exception ee) {}
      } finally {
        if (response != null) {
          try {
            response.close();
          } catch (Exception e) {
          }
        }
      }
    } while (iTrialsLeft > 0 && !fTmpSuccess);
    response = null;
    if (sessionProperty() != null && !sessionProperty().isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * Logs out of the current session.
   */
  public void doLogout() throws ClientProtocolException, URISyntaxException, IOException {
    BHttpResponse response = null;

    try {
      response =
          execute(CargoMethod.LOGOUT, serverPathProperty(),
              createParamList("cargoRequest", "cargoLogout"), null, false, null);
    } finally {
      setSession(null);
      if (response != null) {
        try {
          response.close();
        } catch (Exception e) {
        }
      }
    }
    response = null;

  }

  /**
   * Logs out of the current session in a separate thread.
   */
  public void doLogoutAsync() {

    new Thread(() -> {
      try {
        doLogout();
      } catch (Throwable e) {
        log(Level.WARNING, "Could not logout", e);
      }
    }).start();
  }

  /**
   * Updates a file in Cargo.
   * 
   * @param strReckognitionFileID The file to update. null if none
   * @param strReckognitionFileName The file-name to update or create
   * @param iStatusID The status
   * @param strLocation The file reference (optional)
   * @param mapJobMeta Metadata to update on the job (optional)
   * @param mapFileMeta Metadata to update on the file (optional)
   * @return The raw response from Cargo, or null on error
   */
  public String doUpdateFile(String strReckognitionFileID, String strReckognitionFileName,
      int iStatusID, String strLocation, Map<Integer, String> mapJobMeta,
      Map<Integer, String> mapFileMeta) {
    BHttpResponse response = null;
    String strR = null;

    List<KeyValue> lstParam = null;
    lstParam =
        createParamList("cargoRequest", "updateFile", "updateThumbnail", "true",
            "statusID", "" + iStatusID);

    if (strReckognitionFileID != null && !strReckognitionFileID.isBlank()) {
      lstParam.add(new KeyValue("recognitionFileID",
          strReckognitionFileID));
    }
    if (strReckognitionFileName != null && !strReckognitionFileName.isBlank()) {
      lstParam.add(new KeyValue("recognitionFileName",
          strReckognitionFileName));
    }
    if (strLocation != null && !strLocation.isEmpty()) {
      lstParam.add(new KeyValue("fileRealLocation", FTUtil
          .win2macPath(strLocation)));
    }
    if (mapJobMeta != null) {
      for (Integer strK : mapJobMeta.keySet()) {
        lstParam.add(new KeyValue("jobMetaID_" + strK,
            mapJobMeta.get(strK)));
      }
    }

    if (mapFileMeta != null) {
      for (Integer strK : mapFileMeta.keySet()) {
        lstParam.add(new KeyValue("fileMetaID_" + strK,
            mapFileMeta.get(strK)));
      }
    }

    try {
      response =
          execute(CargoMethod.UPDATE_FILE, serverPathProperty(), lstParam, null, false,
              null);

      strR = response.getRawText();
      log(Level.FINER, LUtil.logWrapCollapsible("Response from Cargo Server", strR));
    } catch (Exception e) {
      log(Level.WARNING, "Error updating file in Cargo", e);
    } finally {
      if (response != null) {
        try {
          response.close();
        } catch (Exception e) {
        }
      }
    }
    response = null;
    return strR;
  }

	/**
	 * Calls the Cargo servlet and returns the wrapped response.
	 * 
	 * @param strMethod The Cargo servlet path
	 * @param lstParameter The parameters, sent in the URL of a GET and as the form body of a POST
	 * @return The wrapped HTTP response
	 */
  private BHttpResponse execute(CargoMethod methodCargo, String strMethod,
      List<KeyValue> lstParameter, String strBodyEntity, boolean fJSon, LogListener logger)
          throws URISyntaxException, ClientProtocolException, IOException {
    return new BHttpResponse(executeNoWrap(methodCargo, strMethod, lstParameter,
        strBodyEntity, fJSon, logger));
  }

	/**
	 * Calls the Cargo servlet and returns the response.
	 * 
	 * @param strMethod The Cargo servlet path
	 * @param lstParameter The parameters, sent in the URL of a GET and as the form body of a POST
	 * @param fJSon whether to set JSON as content-type
	 * @return The HTTP response
	 */
  private CloseableHttpResponse executeNoWrap(CargoMethod methodCargo, String strMethod,
      List<KeyValue> lstParameter, String strBodyEntity, boolean fJSon, LogListener logger)
          throws URISyntaxException, ClientProtocolException, IOException {
    URI uri = null;
    RequestConfig requestConfig = null;
    HttpRequestBase methodHttp = null;
    CloseableHttpResponse response = null;

    // Generate URL; a POST without a body of its own sends the parameters as a form body, so the
    // password and the session-id stay out of the URL
    boolean fForm = methodCargo.getHttpMethod() == HttpMethod.POST && !fJSon
        && (strBodyEntity == null || strBodyEntity.isEmpty());
    uri = createURI(strMethod, fForm ? null : lstParameter);
    // Copy of the parameters with secret values masked, used for logging only
    List<KeyValue> lstLogParameter = null;
    StringBuffer strT = new StringBuffer();
    if (lstParameter != null) {
      lstLogParameter = new ArrayList<KeyValue>();
      strT.append("<br />Parameters<table class=\"table table-sm\"><tbody>");
      for (KeyValue kv : lstParameter) {
        lstLogParameter.add(new KeyValue(kv.getKey(), logValue(kv)));
        strT.append("<tr>").append("<th>").append(StringUtil.htmlEscape(kv.getKey()))
            .append("</th><td>").append(StringUtil.htmlEscape(logValue(kv))).append("</td>")
            .append("</tr>");
      }
      strT.append("</tbody></table>");
    }
    strT.append("<br />URI: <b>")
        .append(StringUtil.htmlEscape(createURI(strMethod, fForm ? null : lstLogParameter).toString()))
        .append("</b><br />");
    if (strBodyEntity != null) {
      strT.append("<br />Body: <i>").append(StringUtil.htmlEscape(strBodyEntity))
          .append("</i><br />");
    }

    log(Level.FINER, LogUtil.wrapCollapsible(
        "Cargo Call <b>" + strMethod + "</b>", strT.toString()));
    if (logger != null)
      logger.log(Level.FINER, LogUtil.wrapCollapsible(
          "Cargo Call <b>" + strMethod + "</b>", strT.toString()));

    // Call using correct method
    switch (methodCargo.getHttpMethod()) {
      case GET:
        methodHttp = new HttpGet(uri);
        break;
      case PUT:
        methodHttp = new HttpPut(uri);
        break;
      case POST:
        methodHttp = new HttpPost(uri);
        if (fJSon)
          methodHttp.setHeader("Content-Type", "application/json");
        if (strBodyEntity != null && strBodyEntity.length() > 0)
          ((HttpPost)methodHttp).setEntity(new StringEntity(strBodyEntity, Charset.forName("UTF-8")));
        else if (fForm && lstParameter != null) {
          List<BasicNameValuePair> lstPair = new ArrayList<BasicNameValuePair>();
          for (KeyValue kv : lstParameter)
            if (kv.getValue() != null)
              lstPair.add(new BasicNameValuePair(kv.getKey(), kv.getValue()));
          ((HttpPost)methodHttp).setEntity(new UrlEncodedFormEntity(lstPair, Charset.forName("UTF-8")));
        }

        break;
      default:
        break;
    }

    requestConfig = RequestConfig.custom()
        .setConnectTimeout(connectionTimeoutProperty())
        .setSocketTimeout(socketTimeoutProperty())
        .setConnectionRequestTimeout(connectionRequestTimeoutProperty()).build();
    methodHttp.setConfig(requestConfig);

    response = getClient(uri).execute(methodHttp, getContext());

    uri = null;
    methodHttp = null;
    return response;
  }

	/**
	 * Calls the Cargo servlet with a multipart body and returns the response.
	 * 
	 * @param strMethod The Cargo servlet path
	 * @param lstParameter The parameters, sent as multipart entities
	 * @return The wrapped HTTP response
	 */
  private BHttpResponse executeWithFile(CargoMethod methodCargo, String strMethod,
      List<KeyValue> lstParameter, LogListener logger) throws URISyntaxException,
          ClientProtocolException, IOException {
    URI uri = null;
    RequestConfig requestConfig = null;
    HttpPost methodHttp = null;
    CloseableHttpResponse response = null;
    BHttpResponse responseWrapper = null;
    MultipartEntityBuilder entity = null;

    // Generate URL
    uri = createURI(strMethod, null);

    methodHttp = new HttpPost(uri);

    // Add entities
    entity = LHttpUtil.createEntityBuilder(logger);

    StringBuffer strT = new StringBuffer();
    if (lstParameter != null) {
      strT.append("<br />Parameters<table class=\"table table-sm\"><tbody>");
      for (KeyValue kv : lstParameter) {
        strT.append("<tr>").append("<th>").append(StringUtil.htmlEscape(kv.getKey()))
            .append("</th><td>").append(StringUtil.htmlEscape(logValue(kv))).append("</td>")
            .append("</tr>");
        if (kv.getValue() != null)
          LHttpUtil.addHttpTextParameter(entity, kv.getKey(), kv.getValue(), logger);
        else if (kv.getFile() != null) {
          LHttpUtil.addHttpFileParameter(entity, kv.getKey(), kv.getFile().getLocalFile(),
              logger);
        }
      }
      strT.append("</tbody></table>");
    }
    strT.append("<br />URI: <b>").append(StringUtil.htmlEscape(uri.toString()))
        .append("</b><br />");

    log(Level.FINER, LogUtil.wrapCollapsible(
        "Cargo Call <b>" + strMethod + "</b>", strT.toString()));
    if (logger != null)
      logger.log(Level.FINER, LogUtil.wrapCollapsible(
          "Cargo Call <b>" + strMethod + "</b>", strT.toString()));

    methodHttp.setEntity(entity.build());

    requestConfig = RequestConfig.custom()
        .setConnectTimeout(connectionTimeoutProperty())
        .setSocketTimeout(socketTimeoutProperty())
        .setConnectionRequestTimeout(connectionRequestTimeoutProperty()).build();
    methodHttp.setConfig(requestConfig);
    response = getClient(uri).execute(methodHttp, getContext());

    // Extract result
    responseWrapper = new BHttpResponse(response);
    log(Level.FINER,
        LogUtil.wrapCollapsible("Cargo Response", logResponse(responseWrapper)));
    if (logger != null)
      logger.log(Level.FINER, LogUtil.wrapCollapsible("Cargo Response",
          logResponse(responseWrapper)));

    uri = null;
    methodHttp = null;
    response = null;
    return responseWrapper;
  }

	/**
	 * Returns the value of a parameter as it may be written to the log; passwords and
	 * session-ids are masked.
	 * 
	 * @param kv The parameter
	 * @return The loggable value
	 */
  private static String logValue(KeyValue kv) {
    if (kv.getValue() != null && ("pw".equals(kv.getKey()) || "suid".equals(kv.getKey()))) {
      return "***";
    }
    return kv.getValue();
  }

  /**
   * Opens a Cargo answer of serialized objects, letting through only the Cargo system data and the
   * java.lang, java.util, java.math and java.time classes.
   */
  public static ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
    ObjectInputStream input = new ObjectInputStream(in);
    input.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
        "se.obmevo.cargo.system.*;java.lang.*;java.util.*;java.math.*;java.time.*;!*"));
    return input;
  }

	/**
	 * Returns a new SSL or non-SSL client depending on the URI.
	 * 
	 * @param uri The URI
	 * @return The client
	 */
  private CloseableHttpClient getClient(URI uri) {
    if (mclient == null) {
      try {
        mclient =
            uri.getScheme().toLowerCase().startsWith("https") ? createClientSsl()
                : createClient();
      } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
        e.printStackTrace();
      }
    }
    return mclient;
  }

	/**
	 * Returns the HTTP client context.
	 * 
	 * @return The context
	 */
  private HttpClientContext getContext() {
    if (mcontext == null) {
      mcontext = HttpClientContext.create();
    }
    return mcontext;
  }

  /**
   * @return The translation list for all file-statuses.
   */
  public List<Status> getFileStatuses() {
    List<Status> lst = new ArrayList<Status>();
    if (sessionProperty() != null && !sessionProperty().isEmpty()) {
      CloseableHttpResponse response = null;
      try {
        response =
            executeNoWrap(CargoMethod.GET_STATUSES, serverPathProperty(), createParamList(
                "cargoRequest", "loadSystemData", "dataTypeID", "Cargo.fileStatus"), null, false, null);
        try (ObjectInputStream input =
            createObjectInputStream(response.getEntity().getContent())) {
          lst = (List<Status>) input.readObject();
        }
      } catch (Exception e) {
        log(Level.WARNING, "Error getting file statuses", e);
      } finally {
        if (response != null) {
          try {
            response.close();
          } catch (Exception e) {
          }
        }
      }
      response = null;
    }
    return lst;
  }

  /**
   * @return The translation list for all job-statuses.
   */
  public List<Status> getJobStatuses() {
    List<Status> lst = new ArrayList<Status>();
    if (sessionProperty() != null && !sessionProperty().isEmpty()) {
      CloseableHttpResponse response = null;
      try {
        response =
            executeNoWrap(CargoMethod.GET_STATUSES, serverPathProperty(), createParamList(
                "cargoRequest", "loadSystemData", "dataTypeID", "Cargo.jobStatus"), null, false, null);
        try (ObjectInputStream input =
            createObjectInputStream(response.getEntity().getContent())) {
          lst = (List<Status>) input.readObject();
        }
      } catch (Exception e) {
        log(Level.WARNING, "Error getting job statuses", e);
      } finally {
        if (response != null) {
          try {
            response.close();
          } catch (Exception e) {
          }
        }
      }
      response = null;
    }
    return lst;
  }

  public Logger getLogger() {
    return mlogger;
  }

  /**
   * @return The list of metadata per scope
   */
  public List<MetadataModel> getMetadata() {
    List<MetadataModel> lst = new ArrayList<MetadataModel>();
    if (sessionProperty() != null && !sessionProperty().isEmpty()) {
      CloseableHttpResponse response = null;
      try {
        response =
            executeNoWrap(CargoMethod.GET_METADATA, serverPathProperty(), createParamList(
                "cargoRequest", "loadSystemData", "dataTypeID", "Cargo.metadata"), null, false, null);
        try (ObjectInputStream input =
            createObjectInputStream(response.getEntity().getContent())) {
          lst = (List<MetadataModel>) input.readObject();
        }
      } catch (Exception e) {
        log(Level.WARNING, "Error getting metadata", e);
      } finally {
        if (response != null) {
          try {
            response.close();
          } catch (Exception e) {
          }
        }
      }
      response = null;
    }
    return lst;
  }

  private static PoolingHttpClientConnectionManager getPoolingConnectionManager() {
    if (mcm == null) {
      mcm = new PoolingHttpClientConnectionManager();

      mcm.setMaxTotal(200);

      mcm.setDefaultMaxPerRoute(40);
    }
    return mcm;
  }

  /**
   * @return The list of profiles
   */
  public List<Profile> getProfiles() {
    List<Profile> lst = new ArrayList<Profile>();
    if (sessionProperty() != null && !sessionProperty().isEmpty()) {
      CloseableHttpResponse response = null;
      try {
        response =
            executeNoWrap(CargoMethod.GET_PROFILES, serverPathProperty(), createParamList(
                "cargoRequest", "loadSystemData", "dataTypeID", "Cargo.profile"), null, false, null);
        try (ObjectInputStream input =
            createObjectInputStream(response.getEntity().getContent())) {
          lst = (List<Profile>) input.readObject();
        }
      } catch (Exception e) {
        log(Level.WARNING, "Error getting profiles", e);
      } finally {
        if (response != null) {
          try {
            response.close();
          } catch (Exception e) {
          }
        }
      }
      response = null;
    }
    return lst;
  }

	/**
	 * Fetches the public key from the server.
	 * 
	 * @return The public key
	 */
  private RSAPublicKeySpec getPublicKey() throws ClientProtocolException,
      URISyntaxException, IOException {

    BHttpResponse response = null;
    JSONObject json = null;
    String strModulusBase16 = null;
    String strExponent = null;
    RSAPublicKeySpec ks = null;

    int iTrialsLeft = 3;
    boolean fTmpSuccess = true;
    do {
      iTrialsLeft--;
      fTmpSuccess = false;

      try {
        response =
            execute(CargoMethod.PUBLIC_KEY, "auth/public-key",
                null, null, false, null);
        fTmpSuccess = response.getRawResponse().getStatusLine().getStatusCode() == 200;

        if (response != null) {
          json = response.getJSON();
          strModulusBase16 = json.getString("modulusBase16");
          strExponent = json.getString("exponent");
          ks =
              new RSAPublicKeySpec(new BigInteger(strModulusBase16, 16), new BigInteger(
                  strExponent));
        }
      } catch (Exception e) {
        log(Level.WARNING, "Error getting public key from Portfolio (trials left="
            + iTrialsLeft + ")", e);
        try {
          if (iTrialsLeft > 0) {
            Thread.sleep(500);
          }
        } catch (Exception ee) {}
      } finally {
        if (response != null) {
          try {
            response.close();
          } catch (Exception e) {
          }
        }
      }
    } while (iTrialsLeft >= 0 && !fTmpSuccess);
    response = null;
    json = null;
    strModulusBase16 = null;
    strExponent = null;
    return ks;
  }

  /**
   * Returns the RSA crypto util
   * 
   * @return The RSA-crypto-object
   */
  private RSACryptoUtil getRSAUtil() {
    if (mRSA == null) {
      mRSA = new RSACryptoUtil(mfilePrivateRSA, mfilePublicRSA);
    }
    return mRSA;
  }

  public boolean isLoggedIn() {
    if (sessionProperty() != null && !sessionProperty().isEmpty()) {
      return true;
    }
    return false;
  }

  private boolean isSilent() {
    return mfSilent;
  }

  private void log(Level level, String strMessage) {
    log(level, strMessage, null);
  }

  private void log(Level level, String strMessage, Throwable e) {
    if (getLogger() != null) {
      getLogger().log(level, strMessage, e);
    }
  }

  private String logResponse(BHttpResponse response) {
    StringBuffer strRes = new StringBuffer();
    StringBuffer strT = new StringBuffer();
    if (response != null) {
      for (Header hdr : response.getRawResponse().getAllHeaders()) {
        strT.append(LogUtil.wrapDiv(Level.INFO,
            StringUtil.htmlEscape(hdr.getName()) + ": <b>" + StringUtil
                .htmlEscape(hdr.getValue()) + "</b>", null));
      }
      strRes.append("<div>Response status: ").append(
          response.getRawResponse().getStatusLine().getStatusCode()).append(" ").append(
          response.getRawResponse().getStatusLine().getReasonPhrase()).append("</div>");
      strRes.append(LogUtil.wrapCollapsible("Response headers", strT.toString()));
    }
    strT = null;
    return strRes.toString();
  }

  public RSAPublicKeySpec publicKeyProperty() {
    return mpropPublicKey;
  }

  private void resetCache() {
    if (isSilent()) {
      return;
    }

    setSession(null);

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

  public String serverPathProperty() {
    if (mpropServerPath == null) {
      mpropServerPath = new String("");
    }
    return mpropServerPath;
  }

  public Integer serverPortProperty() {
    if (mpropServerPort == null) {
      mpropServerPort = 80;
    }
    return mpropServerPort;
  }

  public String sessionProperty() {
    if (mpropSession == null) {
      mpropSession = new String("");
    }
    return mpropSession;
  }

  /**
   * Used at startup time to activate settings.
   * 
   * @param strScheme The scheme to set
   * @param strAddress The server-address to set
   * @param strPath The server-path to set
   * @param iPort The server-port to set
   */
  public void setData(String strScheme, String strAddress, String strPath, int iPort) {
    setSilent(true);
    setScheme(strScheme);
    setServerAddress(strAddress);
    setServerPath(strPath);
    setServerPort(iPort);

    setSilent(false);

    resetCache();
  }

  public void setLogger(Logger logger) {
    mlogger = logger;
  }

  /**
   * Sets the public key and initiates the RSA-utility
   * 
   * @param data The public key
   */
  public void setPublicKey(RSAPublicKeySpec data) {
    mpropPublicKey = data;
    getRSAUtil().setPublicKeySpec(mpropPublicKey);

  }

  /**
   * @param str The scheme
   */
  public void setScheme(String str) {
    mpropScheme = str == null ? "http" : str;
    resetCache();
  }

  /**
   * @param str The server-address
   */
  public void setServerAddress(String str) {
    mpropServerAddress = str == null ? "" : str;
    resetCache();
  }

  /**
   * @param str The server-path
   */
  public void setServerPath(String str) {
    mpropServerPath = str == null ? "cargo/CargoServlet" : str;
    resetCache();
  }

  /**
   * @param i The server-port
   */
  public void setServerPort(Integer i) {
    mpropServerPort = i == null ? 80 : i;
    resetCache();
  }

  /**
   * @param str The session-id
   */
  private void setSession(String str) {
    mpropSession = str;
  }

  private void setSilent(boolean fSilent) {
    mfSilent = fSilent;
  }

  public Integer socketTimeoutProperty() {
    if (mpropSocketTimeout == null) {
      mpropSocketTimeout = 120000;
    }
    return mpropSocketTimeout;
  }

	/**
	 * KeyValue class used for passing parameters to Cargo
	 */
  public static class KeyValue {
    private String mstrKey;
    private String mstrValue;
    private IFileItem mfile;

		/**
		 * Creates a new KeyValue instance.
		 * 
		 * @param strKey The key
		 * @param strValue The value
		 */
    public KeyValue(String strKey, String strValue) {
      mstrKey = strKey;
      mstrValue = strValue;
    }

		/**
		 * Creates a new KeyValue instance.
		 * 
		 * @param strKey The key
		 * @param file The file
		 */
    public KeyValue(String strKey, IFileItem file) {
      mstrKey = strKey;
      mfile = file;
    }

    public static List<KeyValue> createList(Object... keyValuePair) {
      List<KeyValue> lst = new ArrayList<KeyValue>();
      if (keyValuePair != null) {
        int iM = keyValuePair.length / 2;
        for (int i = 0; i < iM; i++) {
          if (keyValuePair[i * 2 + 1] instanceof IFileTrainFileItem) {
            lst.add(new KeyValue(keyValuePair[i * 2].toString(),
                (IFileTrainFileItem) keyValuePair[i * 2 + 1]));
          } else {
            lst
                .add(new KeyValue(keyValuePair[i * 2].toString(), keyValuePair[i * 2 + 1]
                    .toString()));
          }
        }
        return lst;
      }
      return lst;
    }

		/**
		 * Returns the File element
		 * 
		 * @return The File element
		 */
    public IFileItem getFile() {
      return mfile;
    }

		/**
		 * Returns the Key name.
		 * 
		 * @return The key name
		 */
    public String getKey() {
      return mstrKey;
    }

		/**
		 * Returns the value.
		 * 
		 * @return The value
		 */
    public String getValue() {
      return mstrValue;
    }
  }
}
