package se.obmevo.corbit.common.portfolio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.obmevo.IItemWrapper;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionPortfolioModel;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.LayoutTextAreaModel;
import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.http.BHttpResponse;
import se.obmevo.util.StringUtil;

/**
 * PortfolioUtil against the stand-in Portfolio server: login, catalogs and field definitions,
 * searches, downloads, updates and the rename job, server settings and the asset macros.
 */
public class PortfolioUtilTest {

	/**
	 * The server a test talks to; it is closed after each test.
	 */
	private PortfolioStandInServer mserver;
	private PortfolioStandInServer.Catalog mcatPhotos;
	private PortfolioStandInServer.Catalog mcatDocs;
	/**
	 * PNG bytes of an 80 x 40 image with one red pixel. They serve as the expected stored length,
	 * as the expected downloaded original, and as the source of the derivative.
	 */
	private byte[] mrgbImage;
	/**
	 * Asset IDs in the order added: 0 sea.png, 1 lake.jpg, 2 seal.jpg, 3 forest.jpg, 4
	 * seashore.jpg; the Documents asset is not recorded.
	 */
	private final List<String> mlstAsset = new ArrayList<>();
	private TestHandler mhandler;

	@BeforeEach
	void startServer() throws Exception {
		mserver = new PortfolioStandInServer();
		// The password has a non-ASCII letter, so the login must carry it unchanged for the later
		// logins to succeed.
		mserver.addUser("anna", "sécret");
		mserver.addAPIKey("key-1");
		mcatPhotos = mserver.addCatalog("Photos");
		// Keywords is the only multi-valued field, so an asset can hold several keywords; Rating
		// is typed NUMBER.
		mcatPhotos.addField("Keywords", "STRING", true).addField("Rating", "NUMBER", false).addField("Title", "STRING", false);
		mcatDocs = mserver.addCatalog("Documents");
		mcatDocs.addField("Author", "STRING", false);
		BufferedImage img = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0xff0000);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		mrgbImage = bos.toByteArray();
		// The values are chosen for the searches: forest.jpg has no rating, lake.jpg has no title,
		// and only seal.jpg and forest.jpg are in gallery g1.
		mlstAsset.add(mcatPhotos.addAsset("sea.png", mrgbImage).setValues("Keywords", "sea", "blue").setValues("Rating", "5").setValues("Title", "Sea").getID());
		mlstAsset.add(mcatPhotos.addAsset("lake.jpg", new byte[] { 1, 2, 3 }).setValues("Keywords", "lake", "blue").setValues("Rating", "3").getID());
		mlstAsset.add(mcatPhotos.addAsset("seal.jpg", new byte[] { 4, 5 }).addToGallery("g1").setValues("Keywords", "seal").setValues("Rating", "4").getID());
		mlstAsset.add(mcatPhotos.addAsset("forest.jpg", new byte[] { 6 }).addToGallery("g1").setValues("Keywords", "green").setValues("Title", "Forest").getID());
		mlstAsset.add(mcatPhotos.addAsset("seashore.jpg", new byte[] { 7 }).setValues("Keywords", "sea", "sand").setValues("Rating", "2").getID());
		mcatDocs.addAsset("a.txt", "text".getBytes(StandardCharsets.UTF_8)).setValues("Author", "Bo");
		mhandler = new TestHandler();
		// The cache is shared by every PortfolioUtil, so without clearing it a definition from an
		// earlier test could answer the cached lookups checked later.
		PortfolioUtil.getCachedFieldDefinitions().clear();
	}

	@AfterEach
	void stopServer() {
		mserver.close();
	}

	private PortfolioUtil connect(String strAPIKey, int iPageSize) {
		PortfolioUtil util = new PortfolioUtil(null, null, iPageSize);
		util.setAPIKey(strAPIKey);
		util.setData("http", "127.0.0.1", mserver.getPort(), null);
		return util;
	}

	/**
	 * Fails the test at once if the password login is refused.
	 */
	private PortfolioUtil loggedIn(int iPageSize) throws Exception {
		PortfolioUtil util = connect(null, iPageSize);
		assertTrue(util.login("anna", "sécret"));
		return util;
	}

	/**
	 * A term with a null operator is allowed and is what the tests use to check that incomplete
	 * terms are left out.
	 */
	private static PortfolioAssetTermModel term(PortfolioQueryOperator op, String strField, String strValue) {
		PortfolioAssetTermModel term = new PortfolioAssetTermModel();
		term.setOperator(op);
		term.setFieldName(strField);
		term.setTermValue(strValue);
		return term;
	}

	/**
	 * Sets the catalog and asset ID on any kind of asset task and appends each term to its term
	 * list, so one helper serves searches, downloads, updates and renames.
	 */
	private static <T extends PortfolioTaskAssetGeneralModel> T task(T task, String strCatalogID, String strAssetID, PortfolioAssetTermModel... rgTerm) {
		task.setCatalogID(strCatalogID);
		task.setAssetID(strAssetID);
		for (PortfolioAssetTermModel term : rgTerm) {
			task.addToList(PortfolioTaskAssetGeneralModel.P_ASSET_TERM_LIST, term);
		}
		return task;
	}

	/**
	 * Returns file names in the order the server lists the assets, which for these tests matches
	 * the order of mlstAsset.
	 */
	private List<String> search(PortfolioUtil util, String strAssetID, PortfolioAssetTermModel... rgTerm) throws Exception {
		return util.getAssets(task(new PortfolioTaskGetAssetModel(), mcatPhotos.getID(), strAssetID, rgTerm), mhandler, null, "search").stream()
				.map(PortfolioAssetModel::getFileName).collect(Collectors.toList());
	}

	@Test
	void loginWithPasswordOrAPIKeyAndLogout() throws Exception {
		PortfolioUtil util = connect(null, 10);
		assertFalse(util.isLoggedIn(), "no session yet");
		// A wrong password gives false rather than an exception, and opens no session on the
		// server.
		assertFalse(util.login("anna", "wrong"));
		assertFalse(util.isLoggedIn());
		assertEquals(0, mserver.getSessionCount());

		assertTrue(util.login("anna", "sécret"));
		assertTrue(util.isLoggedIn());
		// The client's session is the one the server opened, which logout must end below.
		assertTrue(mserver.hasSession(util.getSession()));
		assertEquals(2, util.getCatalogs(null, "act").size());

		// Logout ends the session on the server too, not just in the client.
		util.logout();
		assertFalse(util.isLoggedIn());
		assertEquals(0, mserver.getSessionCount(), "the server ended the session");

		PortfolioUtil utilKey = connect("key-1", 10);
		// With an API key the client counts as logged in before any login call, and a login with
		// no user or password still succeeds.
		assertTrue(utilKey.isLoggedIn());
		assertTrue(utilKey.login(null, null));
		assertEquals(List.of("Photos", "Documents"), utilKey.getCatalogs(null, "act").stream().map(PortfolioCatalogModel::getName).collect(Collectors.toList()));
		// A refused key gets no list: the server's error object is not a catalog array
		assertThrows(Exception.class, () -> connect("key-2", 10).getCatalogs(null, "act"));
	}

	@Test
	void catalogsAndFieldDefinitionsPerCatalog() throws Exception {
		PortfolioUtil util = loggedIn(10);
		List<PortfolioCatalogModel> lstCat = util.getCatalogs(mhandler, "act");
		assertEquals(mcatPhotos.getID(), lstCat.get(0).getID());
		// The result code goes into a strong bucket named from the prefix passed in, here act,
		// followed by .portfolio.call.resultCode.
		assertEquals("200", mhandler.getStrongBucketValue("act.portfolio.call.resultCode").toString());

		List<PortfolioFieldDefModel> lstFD = util.getFieldDefinitions(mcatPhotos.getID(), mhandler, "act");
		// Three built-in fields, Filename, File Size and Last Modified, come before the catalog's
		// own, so Keywords is at index 3 and Rating at 4.
		assertEquals(List.of("Filename", "File Size", "Last Modified", "Keywords", "Rating", "Title"), lstFD.stream().map(PortfolioFieldDefModel::getName).collect(Collectors.toList()));
		assertTrue(lstFD.get(3).isMultiValued());
		assertEquals(PortfolioFieldDefType.NUMBER, lstFD.get(4).getType());
		assertEquals(PortfolioFieldDefType.DATETME, lstFD.get(2).getType());
		// The definition fetched above is now cached by its ID, and the cached entry equals the
		// one returned.
		assertEquals(lstFD.get(5), PortfolioUtil.getCachedFieldDefinition(lstFD.get(5).getID()));

		// The same handler asks for another catalog: its own definitions, not the first catalog's
		List<PortfolioFieldDefModel> lstDocs = util.getFieldDefinitions(mcatDocs.getID(), mhandler, "act");
		assertEquals("Author", lstDocs.get(lstDocs.size() - 1).getName());
		// Three built-in fields plus Author make four.
		assertEquals(4, lstDocs.size());
	}

	@Test
	void searchByIDAndTermsOverPages() throws Exception {
		// Page size 2 makes any search with more than two hits fetch a second page.
		PortfolioUtil util = loggedIn(2);
		String strPath = "catalog/" + mcatPhotos.getID() + "/asset";

		// Commas and a pipe both separate asset IDs in the ID field.
		assertEquals(List.of("sea.png", "lake.jpg", "forest.jpg"), search(util, mlstAsset.get(0) + "," + mlstAsset.get(1) + "|" + mlstAsset.get(3)));

		int iCalls = mserver.getCallCount(strPath);
		// CONTAINS matches inside a value: seal holds sea, so seal.jpg is found while lake.jpg is
		// not.
		assertEquals(List.of("sea.png", "seal.jpg", "seashore.jpg"), search(util, "", term(PortfolioQueryOperator.CONTAINS, "Keywords", "sea")));
		assertEquals(2, mserver.getCallCount(strPath) - iCalls, "3 hits, page size 2");

		iCalls = mserver.getCallCount(strPath);
		// forest.jpg is the only asset without a rating; four hits at page size 2 take two calls.
		assertEquals(List.of("sea.png", "lake.jpg", "seal.jpg", "seashore.jpg"), search(util, "", term(PortfolioQueryOperator.NOT_NULL, "Rating", "")));
		assertEquals(2, mserver.getCallCount(strPath) - iCalls);
		assertEquals(List.of("forest.jpg"), search(util, "", term(PortfolioQueryOperator.NULL, "Rating", "")));
		// Several terms are joined by AND, with the asset ID as one more term
		assertEquals(List.of("sea.png", "lake.jpg", "seashore.jpg"), search(util, "", term(PortfolioQueryOperator.EQUAL_VALUE, "Keywords", "sea|lake"), term(PortfolioQueryOperator.NOT_NULL, "Rating", "")));
		// In the search just above, the pipe gives EQUAL_VALUE two alternatives, and seal.jpg is
		// missed because its keyword seal is not equal to sea. Here, of the two IDs only
		// seashore.jpg has a keyword starting with sa (sand), so the ID list and the term both
		// apply.
		assertEquals(List.of("seashore.jpg"), search(util, mlstAsset.get(4) + "," + mlstAsset.get(1), term(PortfolioQueryOperator.STARTS_WITH, "Keywords", "sa")));
		// A term without an operator is left out; NULL takes no value
		assertEquals(List.of("lake.jpg", "seal.jpg"), search(util, "", term(PortfolioQueryOperator.GREATER_THAN, "Rating", "2"), term(PortfolioQueryOperator.NULL, "Title", "x"), term(null, "Title", "Sea")));

		// GREATER_THAN 2 just above keeps the ratings 5, 3 and 4, and NULL on Title ignores its x
		// and drops sea.png. Of the two gallery assets only seal.jpg has a rating, so the gallery
		// ID narrows the term's hits.
		PortfolioTaskGetAssetModel taskGallery = task(new PortfolioTaskGetAssetModel(), mcatPhotos.getID(), "", term(PortfolioQueryOperator.NOT_NULL, "Rating", ""));
		taskGallery.setGalleryID("g1");
		assertEquals(List.of("seal.jpg"), util.getAssets(taskGallery, mhandler, null, "search").stream().map(PortfolioAssetModel::getFileName).collect(Collectors.toList()));

		// The assets found are kept in the handler with their field values
		PortfolioAssetModel asset = PortfolioUtil.getAssetFromHandler(mhandler, mlstAsset.get(0));
		// The multi-valued field comes back as a list, the single-valued one as a plain string.
		assertEquals(List.of("sea", "blue"), asset.getValueForField("Keywords"));
		assertEquals("5", asset.getValueForField("Rating"));
		// The length is that of the PNG bytes stored for sea.png.
		assertEquals(mrgbImage.length, asset.getLength());
		assertTrue(asset.getLastModified() > 0);
	}

	@Test
	void singleTermRendersFieldNameAndSkipsIncompleteTerms() throws Exception {
		PortfolioUtil util = loggedIn(10);
		mhandler.setStrongBucketValue("field", new BucketString("Title"));
		// The field name is a macro rendered through the handler's buckets to Title. The value
		// forest still finds the title Forest, so this match ignores case.
		assertEquals(List.of("forest.jpg"), search(util, "", term(PortfolioQueryOperator.EQUAL_VALUE, "%BUCKET[field]%", "forest")));
		// One complete term and one without an operator: the complete one is the query
		assertEquals(List.of("sea.png"), search(util, "", term(PortfolioQueryOperator.EQUAL_VALUE, "Title", "Sea"), term(null, "Rating", "3")));
	}

	@Test
	void downloadOriginalAndDerivative() throws Exception {
		PortfolioUtil util = loggedIn(10);
		// Each downloaded body is added to the action's list in download order.
		TestAction action = new TestAction();
		// The original is found by a Filename term rather than by an ID, and its bytes must come
		// back unchanged.
		util.downloadAssetOriginal(action, task(new PortfolioTaskGetAssetOriginalModel(), mcatPhotos.getID(), "", term(PortfolioQueryOperator.EQUAL_VALUE, "Filename", "sea.png")), mhandler, null);
		assertEquals(1, action.mlstBody.size());
		assertArrayEquals(mrgbImage, action.mlstBody.get(0));

		PortfolioTaskGetAssetDerivativeModel taskDerivative = task(new PortfolioTaskGetAssetDerivativeModel(), mcatPhotos.getID(), mlstAsset.get(0));
		taskDerivative.setFileFormat(PortfolioImageFormat.PNG);
		taskDerivative.setColorspace(PortfolioImageColorspace.GRAYSCALE);
		mhandler.setStrongBucketValue("width", new BucketString("20"));
		// The width is a macro rendered to 20. The 80 x 40 source keeps its 2:1 shape and comes
		// back 20 x 10, with one grey component.
		taskDerivative.setResizeWidth("%BUCKET[width]%");
		util.downloadAssetDerivative(action, taskDerivative, mhandler, null);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(action.mlstBody.get(1)));
		assertEquals(20, img.getWidth());
		assertEquals(10, img.getHeight());
		assertEquals(1, img.getColorModel().getNumComponents());

		// No match: the server refuses and nothing reaches the action
		util.downloadAssetOriginal(action, task(new PortfolioTaskGetAssetOriginalModel(), mcatPhotos.getID(), "999"), mhandler, null);
		// Still the two bodies from before: the unknown ID 999 added none, and no exception
		// reached the test.
		assertEquals(2, action.mlstBody.size());
	}

	@Test
	void updateFieldValuesAndRenameThroughJob() throws Exception {
		PortfolioUtil util = loggedIn(10);
		TestAction mod = new TestAction();
		// The action's name act becomes the prefix of the buckets the calls write, as the
		// result-code key below shows.
		mod.setName("act");
		// The update applies to every asset with the keyword blue: sea.png and lake.jpg.
		PortfolioTaskUpdateAssetModel taskUpdate = task(new PortfolioTaskUpdateAssetModel(), mcatPhotos.getID(), "", term(PortfolioQueryOperator.CONTAINS, "Keywords", "blue"));
		// REPLACE swaps the value blue for two values, navy and dark, split at the pipe.
		taskUpdate.addToList(PortfolioTaskUpdateAssetModel.P_ASSET_CHANGE_LIST, change(PortfolioAssetChangeAction.REPLACE, "Keywords", "blue", "navy|dark"));
		taskUpdate.addToList(PortfolioTaskUpdateAssetModel.P_ASSET_CHANGE_LIST, change(PortfolioAssetChangeAction.ADD, "Title", "", "Water"));
		// A change with no action is skipped, so lake.jpg keeps its rating of 3.
		taskUpdate.addToList(PortfolioTaskUpdateAssetModel.P_ASSET_CHANGE_LIST, change(null, "Rating", "", "1"));
		// The action keeps the task as XML; the task that runs is read back from it
		mod.setTask(PortfolioTask.UPDATE_ASSET);
		mod.setPortfolioTaskSetup(taskUpdate.toXML());
		assertEquals(PortfolioTask.UPDATE_ASSET, mod.getTask());
		// A new model is read from the action's XML, so the update runs with only what survived
		// the round trip.
		taskUpdate = new PortfolioTaskUpdateAssetModel();
		taskUpdate.setXML(mod.getPortfolioTaskSetup());
		util.updateAssets(taskUpdate, mhandler, null, mod);
		assertEquals("200", mhandler.getStrongBucketValue("act.portfolio.call.resultCode").toString());
		assertEquals(List.of("sea.png", "lake.jpg"), search(util, "", term(PortfolioQueryOperator.EQUAL_VALUE, "Keywords", "navy")));
		PortfolioAssetModel asset = PortfolioUtil.getAssetFromHandler(mhandler, mlstAsset.get(1));
		// lake.jpg had lake and blue; blue is gone, and navy and dark follow lake.
		assertEquals(List.of("lake", "navy", "dark"), asset.getValueForField("Keywords"));
		// ADD gives lake.jpg the title it lacked.
		assertEquals("Water", asset.getValueForField("Title"));
		assertEquals("3", asset.getValueForField("Rating"));

		// The server answers three status polls with in progress before it reports done, so the
		// rename has to keep polling.
		mserver.setJobPollsInProgress(3);
		PortfolioTaskUpdateFileNameModel taskRename = task(new PortfolioTaskUpdateFileNameModel(), mcatPhotos.getID(), mlstAsset.get(1));
		// The new name is built from macros: %ASSET_ID% reads the asset XML put into the
		// Portfolio.Asset bucket below, and the suffix bucket adds renamed.
		taskRename.setFileName("%ASSET_ID%-%BUCKET[suffix]%");
		mhandler.setStrongBucketValue("suffix", new BucketString("renamed"));
		mhandler.setStrongBucketValue("Portfolio.Asset", new BucketString(StringUtil.formatXML(asset.toXML())));
		util.updateFileName(taskRename, mhandler, asset, mod);
		// The old extension .jpg is kept and appended to the rendered name.
		assertEquals(mlstAsset.get(1) + "-renamed.jpg", mcatPhotos.getAsset(mlstAsset.get(1)).getFileName());
		String strJobID = mhandler.getStrongBucketValue("act.portfolio.call.jobID").toString();
		// Three in-progress answers plus the final one make four status calls.
		assertEquals(4, mserver.getCallCount("job/" + strJobID + "/_status"), "polled until done");
		// After a successful job the error bucket stays empty.
		assertNull(mhandler.getStrongBucketValue("act.portfolio.call.error.json"));

		// A slash makes the name invalid. The server's error JSON lands in the error bucket, and
		// the file keeps the name from the first rename.
		taskRename.setFileName("a/b");
		util.updateFileName(taskRename, mhandler, asset, mod);
		assertTrue(mhandler.getStrongBucketValue("act.portfolio.call.error.json").toString().contains("Not a valid file name"));
		assertEquals(mlstAsset.get(1) + "-renamed.jpg", mcatPhotos.getAsset(mlstAsset.get(1)).getFileName());
	}

	/**
	 * Builds one change of an update task; a null action is allowed and is skipped when the update
	 * runs.
	 */
	private static PortfolioAssetChangeActionModel change(PortfolioAssetChangeAction action, String strField, String strExisting, String strNew) {
		PortfolioAssetChangeActionModel change = new PortfolioAssetChangeActionModel();
		change.setAction(action);
		change.setFieldName(strField);
		change.setExistingValue(strExisting);
		change.setNewValue(strNew);
		return change;
	}

	@Test
	void serverSettingsFromLayoutAndAssetMacros() throws Exception {
		TestServerModel server = new TestServerModel();
		server.applyTransferChange(input(new LayoutTextFieldModel(PortfolioServerModel.INPUT_KEY_HOST, "http://127.0.0.1")));
		server.applyTransferChange(input(new LayoutTextAreaModel(PortfolioServerModel.INPUT_KEY_PORT, "" + mserver.getPort())));
		// With no user and no password set the login type is API; setting both switches it to
		// USER.
		assertEquals(PortfolioLoginType.API, server.getPortfolioLoginType());
		server.applyTransferChange(input(new LayoutTextFieldModel(PortfolioServerModel.INPUT_KEY_USER, "anna")));
		server.applyTransferChange(input(new LayoutTextFieldModel(PortfolioServerModel.INPUT_KEY_PASSWORD, "sécret")));
		assertEquals(PortfolioLoginType.USER, server.getPortfolioLoginType());
		assertEquals("http", server.getPortfolioScheme());
		assertEquals("127.0.0.1", server.getPortfolioServerAddress());

		// The settings from the model are all this client gets, so logging in proves the scheme,
		// address, port, user and password were read correctly.
		PortfolioUtil util = new PortfolioUtil(null, null, 3);
		util.setAPIKey(server.getPortfolioLoginAPIKey());
		util.setData(server.getPortfolioScheme(), server.getPortfolioServerAddress(), server.getPortfolioServerPort(), null);
		assertTrue(util.login(server.getPortfolioUser(), server.getPortfolioPassword()));

		util.getAssets(task(new PortfolioTaskGetAssetModel(), mcatPhotos.getID(), mlstAsset.get(0)), mhandler, null, "search");
		PortfolioAssetModel asset = PortfolioUtil.getAssetFromHandler(mhandler, mlstAsset.get(0));
		// Macros that read an asset take it from the Portfolio.Asset bucket as formatted XML.
		mhandler.setStrongBucketValue("Portfolio.Asset", new BucketString(StringUtil.formatXML(asset.toXML())));
		// ASSET joins several values with ", ", ASSET_LIST uses the separator given after the
		// field name, and ASSET_ID comes from the same XML.
		assertEquals("sea, blue|" + mlstAsset.get(0) + "|sea;blue|Sea", CorbitMacroUtil.renderMacroString("%ASSET[Keywords]%|%ASSET_ID%|%ASSET_LIST[Keywords,;]%|%ASSET[Title]%", mhandler, null));
		String strXML = CorbitMacroUtil.renderMacroString("%ASSET_XML%", mhandler, null);
		// In the XML form each keyword is its own element and the rating is an attribute.
		assertTrue(strXML.contains("<keywords>sea</keywords>"), strXML);
		assertTrue(strXML.contains("<catalog-id>" + mcatPhotos.getID() + "</catalog-id>"), strXML);
		assertTrue(strXML.contains("rating=\"5\""), strXML);
	}

	/**
	 * The lambda only hands back the model, which is all applyTransferChange reads from the input.
	 */
	private static <M extends ILayoutComponentModel> ILayoutComponent<M> input(M model) {
		return () -> model;
	}

	/**
	 * The handler a caller's server creates for an item going through a workflow.
	 */
	static class TestHandler extends HandlingModel {
		private static final long serialVersionUID = 1L;

		@Override
		public FTFile getLocalFtpFile(LFtpFile objFtpFile, boolean fLoadIfNeeded) {
			return null;
		}

		@Override
		public void log(Level level, String strMessage) {
		}

		@Override
		public void log(Level level, String strMessage, Throwable t) {
		}

		@Override
		public AWorkflowSourceModel getSource() {
			return null;
		}

		@Override
		public LiveWorkflowModel getWorkflow() {
			// Each call returns a new workflow with no setup model; only its name is set.
			LiveWorkflowModel workflow = new LiveWorkflowModel() {
				private static final long serialVersionUID = 1L;

				@Override
				public WorkflowSetupModel getWorkflowSetupModel() {
					return null;
				}
			};
			workflow.setName("Portfolio workflow");
			return workflow;
		}
	}

	/**
	 * A caller's Portfolio action; it keeps the bodies of the downloaded files.
	 */
	static class TestAction extends ActionPortfolioModel {
		private static final long serialVersionUID = 1L;
		/**
		 * Bodies in download order; the tests look them up by position.
		 */
		private final List<byte[]> mlstBody = new ArrayList<>();

		@Override
		public void fileDownloaded(BHttpResponse response, HandlingModel handler, IItemWrapper item) {
			try {
				// The body is read fully into memory, and a failed read fails the test as an
				// UncheckedIOException.
				mlstBody.add(EntityUtils.toByteArray(response.getRawResponse().getEntity()));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public PortfolioServerModel getPortfolioServer() {
			// No server model is attached; each test sets up its client directly.
			return null;
		}

		@Override
		public void setPortfolioServer(PortfolioServerModel server) {
		}
	}

	/**
	 * A subclass of PortfolioServerModel with nothing added, which the settings test fills through
	 * layout inputs.
	 */
	static class TestServerModel extends PortfolioServerModel {
		private static final long serialVersionUID = 1L;
	}
}
