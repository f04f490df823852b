/*
 * Stand-in for a Portfolio digital-asset server (REST API under /api/v1/), for tests and trials only;
 * in-memory state, 127.0.0.1, port chosen at start. See the class comment below.
 */
package se.obmevo.corbit.common.portfolio;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a Portfolio digital-asset server (its REST API under /api/v1/), for the tests of
 * PortfolioUtil and for trying the client by hand. It listens on 127.0.0.1 on a port chosen at
 * start and keeps users, API keys, sessions, catalogs, field definitions, assets with their file
 * bytes, and jobs in memory.
 * <ul>
 * <li>auth/public-key serves the public half of an RSA key pair generated at start; auth/login
 * decrypts the password (RSA/ECB/PKCS1Padding, Base64) and opens a session only when it matches;
 * auth/logout ends the session.</li>
 * <li>Every other call needs the query parameter "session" holding an open session or a known API
 * key, else 401.</li>
 * <li>Searches apply the query term (assetsById, and, or, equalValue, notEqualValue, contains,
 * notContains, startsWith, endsWith, lessThan, greaterThan, null, notNull) and the gallery, then the
 * paging, to the stored assets, in ID order.</li>
 * <li>_original returns the stored bytes (a zip for more than one asset); _derivative converts the
 * stored image with ImageIO by the image options.</li>
 * <li>updateFieldValues applies add, remove, replace and clear changes; job/run starts a job of
 * rename and download tasks that stays "inProgress" for a set number of status polls and is then
 * applied, ending "completed" or, with errors, "failed" (see _errorDetails).</li>
 * </ul>
 * Field names "Filename", "File Size" and "Last Modified" are system fields of every catalog,
 * derived from the stored file.
 */
public class PortfolioStandInServer implements Closeable {

	public static final String FIELD_FILE_NAME = "Filename";
	public static final String FIELD_FILE_SIZE = "File Size";
	public static final String FIELD_LAST_MODIFIED = "Last Modified";

	private final HttpServer mserver;
	private final KeyPair mkeyPair;
	private final Map<String, String> mmapUser = new HashMap<>();
	private final Set<String> msetAPIKey = new HashSet<>();
	private final Set<String> msetSession = new HashSet<>();
	private final Map<String, Catalog> mmapCatalog = new LinkedHashMap<>();
	private final Map<String, Job> mmapJob = new HashMap<>();
	private final Map<String, Integer> mmapCallCount = new HashMap<>();
	private int miJobPollsInProgress = 2;
	private int miNextID = 1;

	/**
	 * Generates the key pair and starts listening on 127.0.0.1 on a free port.
	 */
	public PortfolioStandInServer() throws IOException {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048);
			mkeyPair = gen.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		mserver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mserver.createContext("/api/v1/", this::handle);
		mserver.start();
	}

	/**
	 * Starts a server with one user, one API key and a sample catalog, and prints how to reach
	 * it. Arguments: [user [password [apiKey]]], by default "admin", "secret" and "key-1".
	 */
	public static void main(String[] rgstrArgs) throws Exception {
		PortfolioStandInServer server = new PortfolioStandInServer();
		String strUser = rgstrArgs.length > 0 ? rgstrArgs[0] : "admin";
		server.addUser(strUser, rgstrArgs.length > 1 ? rgstrArgs[1] : "secret");
		server.addAPIKey(rgstrArgs.length > 2 ? rgstrArgs[2] : "key-1");
		Catalog cat = server.addCatalog("Sample");
		cat.addField("Keywords", "STRING", true);
		cat.addField("Rating", "NUMBER", false);
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		cat.addAsset("black.png", bos.toByteArray()).setValues("Keywords", "black", "sample").setValues("Rating", "3");
		cat.addAsset("notes.txt", "Sample text".getBytes(StandardCharsets.UTF_8)).setValues("Keywords", "text");
		System.out.println("Portfolio stand-in on http://127.0.0.1:" + server.getPort() + "/api/v1/ (user '" + strUser + "', catalog ID " + cat.getID() + ")");
		System.out.println("Press Ctrl-C to stop.");
		Thread.currentThread().join();
	}

	public int getPort() {
		return mserver.getAddress().getPort();
	}

	public synchronized void addUser(String strUser, String strPassword) {
		mmapUser.put(strUser, strPassword);
	}

	public synchronized void addAPIKey(String strKey) {
		msetAPIKey.add(strKey);
	}

	/**
	 * Adds a catalog with the system fields and a new numeric ID.
	 */
	public synchronized Catalog addCatalog(String strName) {
		Catalog cat = new Catalog(nextID(), strName);
		mmapCatalog.put(cat.getID(), cat);
		return cat;
	}

	public synchronized boolean hasSession(String strSession) {
		return msetSession.contains(strSession);
	}

	public synchronized int getSessionCount() {
		return msetSession.size();
	}

	/**
	 * Number of requests served for an API path (e.g. "catalog/3/asset"), authorised or not.
	 */
	public synchronized int getCallCount(String strPath) {
		return mmapCallCount.getOrDefault(strPath, 0);
	}

	/**
	 * Number of status polls a job answers "inProgress" before it is applied.
	 */
	public synchronized void setJobPollsInProgress(int iPolls) {
		miJobPollsInProgress = iPolls;
	}

	@Override
	public void close() {
		mserver.stop(0);
	}

	private String nextID() {
		return "" + miNextID++;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Requests
	/////////////////////////////////////////////////////////////////////////////////////////////

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String strPath = ex.getRequestURI().getPath().substring("/api/v1/".length());
			Map<String, String> mapParam = parseQuery(ex.getRequestURI().getRawQuery());
			byte[] rgbBody = readAll(ex.getRequestBody());
			synchronized (this) {
				mmapCallCount.merge(strPath, 1, Integer::sum);
				reply = route(ex.getRequestMethod(), strPath, mapParam, rgbBody);
			}
		} catch (BadRequest e) {
			reply = Reply.json(e.miStatus, new JSONObject().put("message", e.getMessage()).toString());
		} catch (Exception e) {
			reply = Reply.json(500, new JSONObject().put("message", String.valueOf(e)).toString());
		}
		ex.getResponseHeaders().set("Content-Type", reply.mstrContentType);
		if (reply.mstrFileName != null) {
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + reply.mstrFileName + "\"");
		}
		ex.sendResponseHeaders(reply.miStatus, reply.mrgb.length == 0 ? -1 : reply.mrgb.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(reply.mrgb);
		}
	}

	private Reply route(String strMethod, String strPath, Map<String, String> mapParam, byte[] rgbBody) throws Exception {
		String[] rgstr = strPath.split("/");
		if (strPath.equals("auth/public-key")) {
			expectMethod(strMethod, "GET");
			RSAPublicKey key = (RSAPublicKey) mkeyPair.getPublic();
			return Reply.json(200, new JSONObject().put("modulusBase16", key.getModulus().toString(16)).put("exponent", key.getPublicExponent().toString()).toString());
		}
		if (strPath.equals("auth/login")) {
			expectMethod(strMethod, "POST");
			return login(new JSONObject(new String(rgbBody, StandardCharsets.UTF_8)));
		}
		String strSession = mapParam.get("session");
		boolean fSession = strSession != null && msetSession.contains(strSession);
		if (!fSession && (strSession == null || !msetAPIKey.contains(strSession))) {
			throw new BadRequest(401, "No valid session or API key");
		}
		if (strPath.equals("auth/logout")) {
			if (!fSession) {
				throw new BadRequest(400, "Not a session");
			}
			msetSession.remove(strSession);
			return Reply.json(200, "{}");
		}
		if (strPath.equals("catalog")) {
			expectMethod(strMethod, "GET");
			JSONArray json = new JSONArray();
			for (Catalog cat : mmapCatalog.values()) {
				json.put(new JSONObject().put("id", cat.getID()).put("name", cat.mstrName).put("isVersioningEnabled", false).put("storageType", "local"));
			}
			return Reply.json(200, json.toString());
		}
		if (rgstr.length >= 3 && rgstr[0].equals("catalog")) {
			Catalog cat = mmapCatalog.get(rgstr[1]);
			if (cat == null) {
				throw new BadRequest(404, "No catalog " + rgstr[1]);
			}
			String strRest = strPath.substring(("catalog/" + rgstr[1] + "/").length());
			switch (strRest) {
				case "field_definition":
					expectMethod(strMethod, "GET");
					return Reply.json(200, cat.fieldDefinitionsJSON().toString());
				case "asset":
					expectMethod(strMethod, "POST");
					return search(cat, new JSONObject(new String(rgbBody, StandardCharsets.UTF_8)));
				case "asset/updateFieldValues":
					expectMethod(strMethod, "POST");
					return update(cat, new JSONObject(new String(rgbBody, StandardCharsets.UTF_8)));
				case "asset/_original":
					expectMethod(strMethod, "GET");
					return original(cat, query(mapParam));
				case "asset/_derivative":
					expectMethod(strMethod, "GET");
					if (mapParam.get("imageOptions") == null) {
						throw new BadRequest(400, "No imageOptions");
					}
					return derivative(cat, query(mapParam), new JSONObject(mapParam.get("imageOptions")));
				default:
					break;
			}
		}
		if (strPath.equals("job/run")) {
			expectMethod(strMethod, "POST");
			Catalog cat = mmapCatalog.get(mapParam.get("catalog"));
			if (cat == null) {
				throw new BadRequest(404, "No catalog " + mapParam.get("catalog"));
			}
			JSONObject json = new JSONObject(new String(rgbBody, StandardCharsets.UTF_8));
			Job job = new Job(nextID(), cat, json.optJSONObject("query"), json.getJSONObject("job"));
			mmapJob.put(job.mstrID, job);
			return Reply.json(200, new JSONObject().put("jobId", job.mstrID).toString());
		}
		if (rgstr.length == 3 && rgstr[0].equals("job")) {
			expectMethod(strMethod, "GET");
			Job job = mmapJob.get(rgstr[1]);
			if (job == null) {
				throw new BadRequest(404, "No job " + rgstr[1]);
			}
			if (rgstr[2].equals("_status")) {
				job.poll();
				return Reply.json(200, new JSONObject().put("jobId", job.mstrID).put("status", job.mstrStatus).toString());
			}
			if (rgstr[2].equals("_errorDetails")) {
				return Reply.json(200, new JSONObject().put("jobId", job.mstrID).put("errors", new JSONArray(job.mlstError)).toString());
			}
		}
		throw new BadRequest(404, "Unknown call " + strMethod + " " + strPath);
	}

	private Reply login(JSONObject json) throws GeneralSecurityException {
		String strUser = json.optString("userName", null);
		String strPassword;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, mkeyPair.getPrivate());
			strPassword = new String(cipher.doFinal(Base64.getDecoder().decode(json.optString("encryptedPassword", ""))), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new BadRequest(401, "Password could not be decrypted");
		}
		if (strUser == null || !mmapUser.containsKey(strUser) || !mmapUser.get(strUser).equals(strPassword)) {
			throw new BadRequest(401, "Wrong user name or password");
		}
		String strSession = UUID.randomUUID().toString();
		msetSession.add(strSession);
		return Reply.json(200, new JSONObject().put("session", strSession).toString());
	}

	private Reply search(Catalog cat, JSONObject json) {
		List<Asset> lst = cat.find(json);
		int iStart = json.optInt("startingIndex", 0);
		int iSize = json.optInt("pageSize", 100);
		if (iStart < 0 || iSize <= 0) {
			throw new BadRequest(400, "Bad paging " + iStart + "/" + iSize);
		}
		JSONArray jsonAssets = new JSONArray();
		for (int i = iStart; i < Math.min(lst.size(), iStart + iSize); i++) {
			Asset asset = lst.get(i);
			JSONObject jsonAttr = new JSONObject();
			for (Field field : cat.mmapField.values()) {
				List<String> lstValue = asset.values(field.mstrName);
				if (!lstValue.isEmpty()) {
					jsonAttr.put(field.mstrName, new JSONArray(lstValue));
				}
			}
			jsonAssets.put(new JSONObject().put("id", asset.mstrID).put("attributes", jsonAttr));
		}
		return Reply.json(200, new JSONObject().put("totalNumberOfAssets", lst.size()).put("assets", jsonAssets).toString());
	}

	private Reply update(Catalog cat, JSONObject json) {
		List<Asset> lst = cat.find(json.optJSONObject("query"));
		JSONArray jsonChanges = json.getJSONArray("changes");
		// All changes are checked before any is applied
		for (int i = 0; i < jsonChanges.length(); i++) {
			JSONObject jsonChange = jsonChanges.getJSONObject(i);
			Field field = cat.field(jsonChange.optString("field"));
			if (!Set.of("add", "remove", "replace", "clear").contains(jsonChange.optString("action"))) {
				throw new BadRequest(400, "Unknown action " + jsonChange.optString("action"));
			}
			if (field.mfSystem && !field.mstrName.equals(FIELD_FILE_NAME)) {
				throw new BadRequest(400, "Field " + field.mstrName + " is read-only");
			}
		}
		for (Asset asset : lst) {
			for (int i = 0; i < jsonChanges.length(); i++) {
				asset.apply(cat.field(jsonChanges.getJSONObject(i).getString("field")), jsonChanges.getJSONObject(i));
			}
		}
		return Reply.json(200, new JSONObject().put("numberOfAssetsUpdated", lst.size()).toString());
	}

	private Reply original(Catalog cat, JSONObject jsonQuery) throws IOException {
		List<Asset> lst = cat.find(jsonQuery);
		if (lst.isEmpty()) {
			throw new BadRequest(404, "No asset matches the query");
		}
		if (lst.size() == 1) {
			return new Reply(200, "application/octet-stream", lst.get(0).mrgbFile, lst.get(0).mstrFileName);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bos)) {
			for (Asset asset : lst) {
				zip.putNextEntry(new ZipEntry(asset.mstrID + "/" + asset.mstrFileName));
				zip.write(asset.mrgbFile);
				zip.closeEntry();
			}
		}
		return new Reply(200, "application/zip", bos.toByteArray(), "assets.zip");
	}

	private Reply derivative(Catalog cat, JSONObject jsonQuery, JSONObject jsonOptions) throws IOException {
		List<Asset> lst = cat.find(jsonQuery);
		if (lst.size() != 1) {
			throw new BadRequest(lst.isEmpty() ? 404 : 400, lst.size() + " assets match the query, a derivative needs one");
		}
		Asset asset = lst.get(0);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(asset.mrgbFile));
		if (img == null) {
			throw new BadRequest(415, asset.mstrFileName + " is not an image");
		}
		String strFormat = jsonOptions.optString("outputFileFormat", "jpeg");
		String strColor = jsonOptions.optString("colorMode", "rgb");
		int iMaxSource = "thumbnail".equals(jsonOptions.optString("source")) ? 256 : "preview".equals(jsonOptions.optString("source")) ? 1024 : Integer.MAX_VALUE;
		int iW = img.getWidth();
		int iH = img.getHeight();
		if (Math.max(iW, iH) > iMaxSource) {
			double d = iMaxSource / (double) Math.max(iW, iH);
			iW = Math.max(1, (int) Math.round(iW * d));
			iH = Math.max(1, (int) Math.round(iH * d));
		}
		if (jsonOptions.has("resizeWidth") && jsonOptions.has("resizeHeight")) {
			iW = jsonOptions.getInt("resizeWidth");
			iH = jsonOptions.getInt("resizeHeight");
		} else if (jsonOptions.has("resizeWidth")) {
			iH = Math.max(1, (int) Math.round(iH * jsonOptions.getInt("resizeWidth") / (double) iW));
			iW = jsonOptions.getInt("resizeWidth");
		} else if (jsonOptions.has("resizeHeight")) {
			iW = Math.max(1, (int) Math.round(iW * jsonOptions.getInt("resizeHeight") / (double) iH));
			iH = jsonOptions.getInt("resizeHeight");
		}
		if (iW <= 0 || iH <= 0) {
			throw new BadRequest(400, "Bad size " + iW + "x" + iH);
		}
		int iType;
		switch (strColor) {
			case "grayscale":
				iType = BufferedImage.TYPE_BYTE_GRAY;
				break;
			case "rgb":
				iType = BufferedImage.TYPE_INT_RGB;
				break;
			case "unchanged":
				iType = img.getType() == BufferedImage.TYPE_CUSTOM || strFormat.equals("jpeg") ? BufferedImage.TYPE_INT_RGB : img.getType();
				break;
			default:
				throw new BadRequest(400, "Color mode " + strColor + " is not supported");
		}
		BufferedImage imgOut = new BufferedImage(iW, iH, iType);
		Graphics2D g = imgOut.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, iW, iH, null);
		g.dispose();
		Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(strFormat);
		if (!it.hasNext()) {
			throw new BadRequest(400, "Output format " + strFormat + " is not supported");
		}
		ImageWriter writer = it.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		if (strFormat.equals("jpeg")) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Math.max(0, Math.min(100, jsonOptions.optInt("compressionQuality", 80))) / 100f);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(imgOut, null, null), param);
		} finally {
			writer.dispose();
		}
		String strName = asset.mstrFileName.replaceAll("\\.[^.]*$", "") + "." + (strFormat.equals("jpeg") ? "jpg" : strFormat);
		return new Reply(200, "image/" + strFormat, bos.toByteArray(), strName);
	}

	private static JSONObject query(Map<String, String> mapParam) {
		return mapParam.get("query") == null ? new JSONObject() : new JSONObject(mapParam.get("query"));
	}

	private static void expectMethod(String strMethod, String strExpected) {
		if (!strExpected.equals(strMethod)) {
			throw new BadRequest(405, "Use " + strExpected);
		}
	}

	private static Map<String, String> parseQuery(String strQuery) {
		Map<String, String> map = new HashMap<>();
		if (strQuery != null && !strQuery.isEmpty()) {
			for (String strPair : strQuery.split("&")) {
				int i = strPair.indexOf('=');
				String strKey = URLDecoder.decode(i < 0 ? strPair : strPair.substring(0, i), StandardCharsets.UTF_8);
				map.put(strKey, i < 0 ? "" : URLDecoder.decode(strPair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		try (is) {
			return is.readAllBytes();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// State
	/////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * A catalog: field definitions by name and assets by ID.
	 */
	public class Catalog {
		private final String mstrID;
		private final String mstrName;
		private final Map<String, Field> mmapField = new LinkedHashMap<>();
		private final Map<String, Asset> mmapAsset = new TreeMap<>((a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));

		private Catalog(String strID, String strName) {
			mstrID = strID;
			mstrName = strName;
			mmapField.put(FIELD_FILE_NAME, new Field(nextID(), FIELD_FILE_NAME, "STRING", false, true));
			mmapField.put(FIELD_FILE_SIZE, new Field(nextID(), FIELD_FILE_SIZE, "NUMBER", false, true));
			mmapField.put(FIELD_LAST_MODIFIED, new Field(nextID(), FIELD_LAST_MODIFIED, "DATETIME", false, true));
		}

		public String getID() {
			return mstrID;
		}

		/**
		 * Adds a user field; the type is a field definition type such as "STRING" or "NUMBER".
		 */
		public Catalog addField(String strName, String strType, boolean fMultiValued) {
			synchronized (PortfolioStandInServer.this) {
				mmapField.put(strName, new Field(nextID(), strName, strType, fMultiValued, false));
			}
			return this;
		}

		public Asset addAsset(String strFileName, byte[] rgbFile) {
			synchronized (PortfolioStandInServer.this) {
				Asset asset = new Asset(nextID(), strFileName, rgbFile);
				mmapAsset.put(asset.mstrID, asset);
				return asset;
			}
		}

		public Asset getAsset(String strID) {
			synchronized (PortfolioStandInServer.this) {
				return mmapAsset.get(strID);
			}
		}

		private Field field(String strName) {
			Field field = mmapField.get(strName);
			if (field == null) {
				throw new BadRequest(400, "Unknown field '" + strName + "' in catalog " + mstrID);
			}
			return field;
		}

		private JSONArray fieldDefinitionsJSON() {
			JSONArray json = new JSONArray();
			for (Field field : mmapField.values()) {
				json.put(new JSONObject().put("id", field.mstrID).put("systemName", field.mstrName).put("type", field.mstrType).put("isMultivalued", field.mfMulti)
						.put("isSystem", field.mfSystem).put("isSearchable", true).put("isSortable", !field.mfMulti).put("isEmbeddable", !field.mfSystem)
						.put("isHierarchical", false).put("hasPredefinedValues", false).put("maxLength", 255).put("precision", field.mstrType.equals("DECIMAL") ? 2 : 0)
						.put("defaultValues", new JSONArray()).put("predefinedValues", new JSONArray()).put("nestedPredefinedValues", new JSONArray()));
			}
			return json;
		}

		/**
		 * The assets matching a query {"term"?, "galleryId"?}, in ID order.
		 */
		private List<Asset> find(JSONObject jsonQuery) {
			List<Asset> lst = new ArrayList<>();
			JSONObject jsonTerm = jsonQuery == null ? null : jsonQuery.optJSONObject("term");
			String strGallery = jsonQuery == null ? null : jsonQuery.optString("galleryId", null);
			if (jsonQuery != null && jsonQuery.has("term") && (jsonTerm == null || jsonTerm.isEmpty())) {
				throw new BadRequest(400, "Empty term");
			}
			for (Asset asset : mmapAsset.values()) {
				if ((strGallery == null || asset.msetGallery.contains(strGallery)) && (jsonTerm == null || matches(asset, jsonTerm))) {
					lst.add(asset);
				}
			}
			return lst;
		}

		private boolean matches(Asset asset, JSONObject jsonTerm) {
			String strOperator = jsonTerm.optString("operator", "");
			if (strOperator.equals("and") || strOperator.equals("or")) {
				JSONArray json = jsonTerm.getJSONArray("subqueries");
				if (json.isEmpty()) {
					throw new BadRequest(400, "No subqueries");
				}
				for (int i = 0; i < json.length(); i++) {
					if (matches(asset, json.getJSONObject(i)) != strOperator.equals("and")) {
						return !strOperator.equals("and");
					}
				}
				return strOperator.equals("and");
			}
			List<String> lstTerm = new ArrayList<>();
			JSONArray jsonValues = jsonTerm.optJSONArray("values");
			for (int i = 0; jsonValues != null && i < jsonValues.length(); i++) {
				lstTerm.add(jsonValues.get(i).toString());
			}
			if (strOperator.equals("assetsById")) {
				return lstTerm.contains(asset.mstrID);
			}
			List<String> lstValue = asset.values(field(jsonTerm.optString("field")).mstrName);
			switch (strOperator) {
				case "null":
					return lstValue.stream().allMatch(String::isEmpty);
				case "notNull":
					return lstValue.stream().anyMatch(s -> !s.isEmpty());
				case "notEqualValue":
					return !anyMatch(lstValue, lstTerm, "equalValue");
				case "notContains":
					return !anyMatch(lstValue, lstTerm, "contains");
				case "equalValue":
				case "contains":
				case "startsWith":
				case "endsWith":
				case "lessThan":
				case "greaterThan":
					if (lstTerm.isEmpty()) {
						throw new BadRequest(400, "Operator " + strOperator + " needs values");
					}
					return anyMatch(lstValue, lstTerm, strOperator);
				default:
					throw new BadRequest(400, "Unknown operator '" + strOperator + "'");
			}
		}

		private boolean anyMatch(List<String> lstValue, List<String> lstTerm, String strOperator) {
			for (String strValue : lstValue) {
				String strV = strValue.toLowerCase(Locale.ROOT);
				for (String strTerm : lstTerm) {
					String strT = strTerm.toLowerCase(Locale.ROOT);
					boolean f;
					switch (strOperator) {
						case "equalValue":
							f = strV.equals(strT);
							break;
						case "contains":
							f = strV.contains(strT);
							break;
						case "startsWith":
							f = strV.startsWith(strT);
							break;
						case "endsWith":
							f = strV.endsWith(strT);
							break;
						default:
							int iCmp;
							try {
								iCmp = Double.compare(Double.parseDouble(strV), Double.parseDouble(strT));
							} catch (NumberFormatException e) {
								iCmp = strV.compareTo(strT);
							}
							f = strOperator.equals("lessThan") ? iCmp < 0 : iCmp > 0;
							break;
					}
					if (f) {
						return true;
					}
				}
			}
			return false;
		}
	}

	private static class Field {
		private final String mstrID;
		private final String mstrName;
		private final String mstrType;
		private final boolean mfMulti;
		private final boolean mfSystem;

		private Field(String strID, String strName, String strType, boolean fMultiValued, boolean fSystem) {
			mstrID = strID;
			mstrName = strName;
			mstrType = strType;
			mfMulti = fMultiValued;
			mfSystem = fSystem;
		}
	}

	/**
	 * An asset: its file (name, bytes, modification time), galleries and user field values.
	 */
	public class Asset {
		private final String mstrID;
		private String mstrFileName;
		private byte[] mrgbFile;
		private long mlModified = System.currentTimeMillis() / 1000 * 1000;
		private final Set<String> msetGallery = new HashSet<>();
		private final Map<String, List<String>> mmapValues = new HashMap<>();

		private Asset(String strID, String strFileName, byte[] rgbFile) {
			mstrID = strID;
			mstrFileName = strFileName;
			mrgbFile = rgbFile;
		}

		public String getID() {
			return mstrID;
		}

		public String getFileName() {
			synchronized (PortfolioStandInServer.this) {
				return mstrFileName;
			}
		}

		/**
		 * Sets the values of a user field (replacing any).
		 */
		public Asset setValues(String strField, String... rgstrValue) {
			synchronized (PortfolioStandInServer.this) {
				mmapValues.put(strField, new ArrayList<>(List.of(rgstrValue)));
			}
			return this;
		}

		public Asset addToGallery(String strGalleryID) {
			synchronized (PortfolioStandInServer.this) {
				msetGallery.add(strGalleryID);
			}
			return this;
		}

		/**
		 * The values of a field; the system fields are derived from the file.
		 */
		public List<String> values(String strField) {
			synchronized (PortfolioStandInServer.this) {
				switch (strField) {
					case FIELD_FILE_NAME:
						return List.of(mstrFileName);
					case FIELD_FILE_SIZE:
						return List.of("" + mrgbFile.length);
					case FIELD_LAST_MODIFIED:
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						return List.of(sdf.format(new Date(mlModified)));
					default:
						return new ArrayList<>(mmapValues.getOrDefault(strField, List.of()));
				}
			}
		}

		private void apply(Field field, JSONObject jsonChange) {
			List<String> lstExisting = strings(jsonChange.optJSONArray("existingValues"));
			List<String> lstNew = strings(jsonChange.optJSONArray("newValues"));
			List<String> lst = values(field.mstrName);
			switch (jsonChange.getString("action")) {
				case "add":
					lst.addAll(lstNew);
					break;
				case "remove":
					lst.removeAll(lstExisting);
					break;
				case "replace":
					if (lstExisting.isEmpty()) {
						lst = new ArrayList<>(lstNew);
					} else if (lst.removeAll(lstExisting)) {
						lst.addAll(lstNew);
					}
					break;
				default:
					lst.clear();
					break;
			}
			if (!field.mfMulti && lst.size() > 1) {
				lst = new ArrayList<>(lst.subList(lst.size() - 1, lst.size()));
			}
			if (field.mstrName.equals(FIELD_FILE_NAME)) {
				if (lst.isEmpty() || lst.get(0).isEmpty()) {
					throw new BadRequest(400, "A file name cannot be empty");
				}
				mstrFileName = lst.get(0);
			} else {
				mmapValues.put(field.mstrName, lst);
			}
			mlModified = System.currentTimeMillis() / 1000 * 1000;
		}
	}

	private static List<String> strings(JSONArray json) {
		List<String> lst = new ArrayList<>();
		for (int i = 0; json != null && i < json.length(); i++) {
			lst.add(json.get(i).toString());
		}
		return lst;
	}

	/**
	 * A job of rename and download tasks on the assets of a query. It is applied once it has
	 * answered "inProgress" for the set number of status polls.
	 */
	private class Job {
		private final String mstrID;
		private final Catalog mcat;
		private final JSONObject mjsonQuery;
		private final JSONObject mjsonJob;
		private final List<JSONObject> mlstError = new ArrayList<>();
		private String mstrStatus = "inProgress";
		private int miPolls;

		private Job(String strID, Catalog cat, JSONObject jsonQuery, JSONObject jsonJob) {
			mstrID = strID;
			mcat = cat;
			mjsonQuery = jsonQuery;
			mjsonJob = jsonJob;
		}

		private void poll() {
			if (!mstrStatus.equals("inProgress") || miPolls++ < miJobPollsInProgress) {
				return;
			}
			List<Asset> lst;
			try {
				lst = mcat.find(mjsonQuery);
			} catch (BadRequest e) {
				fail(null, e.getMessage());
				return;
			}
			if (lst.isEmpty()) {
				fail(null, "No asset matches the query");
			}
			JSONArray jsonTasks = mjsonJob.optJSONArray("tasks");
			for (int i = 0; jsonTasks != null && i < jsonTasks.length(); i++) {
				JSONObject jsonTask = jsonTasks.getJSONObject(i);
				String strType = jsonTask.optString("type");
				if (strType.equals("download")) {
					continue; // The files stay where they are; nothing to change
				}
				if (!strType.equals("rename")) {
					fail(null, "Unknown task type '" + strType + "'");
					continue;
				}
				if (!mcat.getID().equals(jsonTask.optString("catalogId"))) {
					fail(null, "Task catalog '" + jsonTask.optString("catalogId") + "' is not the job's catalog " + mcat.getID());
					continue;
				}
				Map<String, String> mapSetting = new HashMap<>();
				JSONArray jsonSettings = jsonTask.optJSONArray("settings");
				for (int k = 0; jsonSettings != null && k < jsonSettings.length(); k++) {
					mapSetting.put(jsonSettings.getJSONObject(k).optString("name"), jsonSettings.getJSONObject(k).optString("value"));
				}
				String strText = mapSetting.getOrDefault("frontRenameValue", "");
				if (!"text".equals(mapSetting.get("frontRenameType"))) {
					fail(null, "Unknown frontRenameType '" + mapSetting.get("frontRenameType") + "'");
					continue;
				}
				for (Asset asset : lst) {
					if (strText.isEmpty() || Pattern.compile("[/\\\\:*?\"<>|]").matcher(strText).find()) {
						fail(asset, "Not a valid file name: '" + strText + "'");
						continue;
					}
					// The front text replaces the name before the extension
					Matcher m = Pattern.compile("(\\.[^.]*)$").matcher(asset.mstrFileName);
					asset.mstrFileName = strText + (m.find() ? m.group(1) : "");
					asset.mlModified = System.currentTimeMillis() / 1000 * 1000;
				}
			}
			if (mlstError.isEmpty()) {
				mstrStatus = "completed";
			}
		}

		private void fail(Asset asset, String strMessage) {
			mstrStatus = "failed";
			mlstError.add(new JSONObject().put("assetId", asset == null ? JSONObject.NULL : asset.mstrID).put("message", strMessage));
		}
	}

	private static class Reply {
		private final int miStatus;
		private final String mstrContentType;
		private final byte[] mrgb;
		private final String mstrFileName;

		private Reply(int iStatus, String strContentType, byte[] rgb, String strFileName) {
			miStatus = iStatus;
			mstrContentType = strContentType;
			mrgb = rgb;
			mstrFileName = strFileName;
		}

		private static Reply json(int iStatus, String str) {
			return new Reply(iStatus, "application/json; charset=UTF-8", str.getBytes(StandardCharsets.UTF_8), null);
		}
	}

	private static class BadRequest extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final int miStatus;

		private BadRequest(int iStatus, String strMessage) {
			super(strMessage);
			miStatus = iStatus;
		}
	}
}
