/*
 * Uploads an image creative to a Google Ad Manager line item, links the two, and can then activate
 * the line item and fetch a site preview URL; it also counts the network's orders and sites. Each
 * public operation first logs in again from the JSON credentials and network code stored by
 * setData. Login replaces the session and service-factory fields that the following calls share.
 * Progress is sent to up to two optional loggers, often as HTML fragments built by the prettyPrint
 * overloads. The preview URL is handed back to the caller through a result map.
 */
package se.obmevo.corbit.common.googleAdManager;

import com.google.api.ads.admanager.axis.factory.AdManagerServices;
import com.google.api.ads.admanager.axis.utils.v202111.StatementBuilder;
import com.google.api.ads.admanager.axis.v202111.ActivateLineItems;
import com.google.api.ads.admanager.axis.v202111.AllowedFormats;
import com.google.api.ads.admanager.axis.v202111.Creative;
import com.google.api.ads.admanager.axis.v202111.CreativeAsset;
import com.google.api.ads.admanager.axis.v202111.CreativePage;
import com.google.api.ads.admanager.axis.v202111.CreativePlaceholder;
import com.google.api.ads.admanager.axis.v202111.CreativeServiceInterface;
import com.google.api.ads.admanager.axis.v202111.CreativeSizeType;
import com.google.api.ads.admanager.axis.v202111.DestinationUrlType;
import com.google.api.ads.admanager.axis.v202111.ImageCreative;
import com.google.api.ads.admanager.axis.v202111.ImageDensity;
import com.google.api.ads.admanager.axis.v202111.LineItem;
import com.google.api.ads.admanager.axis.v202111.LineItemCreativeAssociation;
import com.google.api.ads.admanager.axis.v202111.LineItemCreativeAssociationPage;
import com.google.api.ads.admanager.axis.v202111.LineItemCreativeAssociationServiceInterface;
import com.google.api.ads.admanager.axis.v202111.LineItemCreativeAssociationStatus;
import com.google.api.ads.admanager.axis.v202111.LineItemPage;
import com.google.api.ads.admanager.axis.v202111.LineItemServiceInterface;
import com.google.api.ads.admanager.axis.v202111.Order;
import com.google.api.ads.admanager.axis.v202111.OrderPage;
import com.google.api.ads.admanager.axis.v202111.OrderServiceInterface;
import com.google.api.ads.admanager.axis.v202111.SitePage;
import com.google.api.ads.admanager.axis.v202111.SiteServiceInterface;
import com.google.api.ads.admanager.axis.v202111.Size;
import com.google.api.ads.admanager.lib.client.AdManagerSession;
import com.google.api.ads.admanager.lib.utils.AdManagerInternals;
import com.google.api.ads.common.lib.auth.OfflineCredentials;
import com.google.api.ads.common.lib.conf.ConfigurationLoadException;
import com.google.api.ads.common.lib.exception.OAuthException;
import com.google.api.ads.common.lib.exception.ValidationException;
import com.google.api.ads.common.lib.utils.Media;
import com.google.api.client.auth.oauth2.Credential;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import se.obmevo.LogListener;
import se.obmevo.corbit.common.IFileTrainFileItem;
import se.obmevo.core.LUtil;
import se.obmevo.util.LogUtil;

/**
 * Not thread-safe as written: every operation overwrites the shared session fields during login,
 * so concurrent calls on one instance would share and replace each other's session.
 */
public class GAMUtil {

	/**
	 * Service factory, replaced on every login and used to obtain each typed service bound to
	 * msession.
	 */
	private AdManagerServices madManagerServices;
	/**
	 * Authenticated session built by doLogin; it is null until the first login.
	 */
	private AdManagerSession msession;
	/**
	 * Optional java.util.logging target; log skips it when null.
	 */
	private Logger mlogger;
	/**
	 * Optional second log target, written in parallel with mlogger.
	 */
	private LogListener mlogger2;
	/**
	 * Network code passed to the session configuration; it is set only through setData.
	 */
	private String mstrNetworkCode;
	/**
	 * JSON service-account key text; doLogin parses it and writes it to a temporary key file.
	 */
	private String mstrConfig;

	/**
	 * Main constructor.
	 */
	public GAMUtil() {

	}

	/**
	 * Adds an image creative to a specific line item and associates it with the
	 * line item. Optionally activates the line item and fetches a preview URL for a
	 * site.
	 * 
	 * @throws ConfigurationLoadException
	 * @throws ValidationException
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws URISyntaxException
	 * @throws NoSuchPaddingException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchAlgorithmException
	 * @throws JSONException
	 * @throws InvalidKeyException
	 * @throws OAuthException
	 */
	public void doAddImageToLineItem(String strAuthConfig, String strNetworkCode, IFileTrainFileItem file,
			Long lineItemId, String strCreativeName, int iWidth, int iHeight, String strRemoteImage,
			ImageDensity density, DestinationUrlType destinationType, String strDestinationURL, String strPreviewSite,
			GAMLineItemActivateType typeActivate, Map<String, Object> mapResult) throws InvalidKeyException,
			JSONException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, ClientProtocolException, OAuthException, URISyntaxException, IOException,
			ValidationException, ConfigurationLoadException {

		// Sentinel value meaning no creative was created; the association step at the end runs
		// only once this holds a real, non-negative ID.
		Long lCreativeID = -1L;

		// Login reads the config and network code stored by setData, so setData must be called
		// before this method.
		log(Level.FINER, "Adds image to line item - logging in");
		try {
			doLogin(getGAMConfig(), getGAMNetworkCode());
		} catch (Throwable e) {
			log(Level.SEVERE, "Could not log in", e);
			throw new IOException("Could not login to Google Ad Manager", e);
		}

		log(Level.FINER, "Gets line item with ID " + lineItemId);

		// All four services come from the session just built, so they must be fetched after
		// doLogin.
		LineItemServiceInterface lineItemService = (LineItemServiceInterface) madManagerServices.get(msession,
				LineItemServiceInterface.class);

		CreativeServiceInterface creativeService = (CreativeServiceInterface) madManagerServices.get(msession,
				CreativeServiceInterface.class);

		OrderServiceInterface orderService = (OrderServiceInterface) madManagerServices.get(msession,
				OrderServiceInterface.class);

		LineItemCreativeAssociationServiceInterface licaService = (LineItemCreativeAssociationServiceInterface) madManagerServices
				.get(msession, LineItemCreativeAssociationServiceInterface.class);

		// Create a statement to get the line item.
		StatementBuilder statementBuilderLineItemID = new StatementBuilder().where("id = :id").limit(1)
				.withBindVariableValue("id", lineItemId);

		// Lists every association of this line item; it is used for logging here and again when
		// checking whether the line item can be activated.
		StatementBuilder statementBuilderLICALineItemID = new StatementBuilder().where("lineItemId = :lineItemId")
				.withBindVariableValue("lineItemId", lineItemId);

		// Only lineItemId is bound at this point; creativeId is bound later, once the new
		// creative's ID is known.
		StatementBuilder statementBuilderLICACreativeAndLineItemID = new StatementBuilder()
				.where("creativeId = :creativeId AND lineItemId = :lineItemId")
				.withBindVariableValue("lineItemId", lineItemId);

		// The id is bound later, once per association, when each linked creative is looked up.
		StatementBuilder statementBuilderCreativeID = new StatementBuilder().where("id = :id").limit(1);

		StatementBuilder statementBuilderOrder = new StatementBuilder().where("id = :id").limit(1);

		// Get the line item.
		LineItemPage pageLineItem = lineItemService.getLineItemsByStatement(statementBuilderLineItemID.toStatement());

		// limit(1) means at most one result comes back, so getOnlyElement does not see duplicates;
		// a null results array leaves lineItem null and leads to the IOException below.
		LineItem lineItem = pageLineItem.getResults() == null ? null : Iterables.getOnlyElement(Arrays.asList(pageLineItem.getResults()));

		if (lineItem == null)
			throw new IOException("Could not fetch line item with ID " + lineItemId);

		log(Level.FINER, LogUtil.wrapCollapsible("Line item information (#" + lineItem.getId() + ")",
				prettyPrint(lineItem)));

		// Check existing creatives.
		LineItemCreativeAssociationPage pageLICA = licaService
				.getLineItemCreativeAssociationsByStatement(statementBuilderLICALineItemID.toStatement());
		// The associations are only logged here; they do not affect which size is chosen.
		if (pageLICA != null)
			log(Level.FINER, LogUtil.wrapCollapsible("LICA information", prettyPrint(pageLICA.getResults())));

		log(Level.FINER, "Gets order " + lineItem.getOrderId());

		// Get the order advertiser ID.
		statementBuilderOrder = statementBuilderOrder.withBindVariableValue("id", lineItem.getOrderId());

		// The order is fetched only to read its advertiser ID, which the new creative must carry.
		OrderPage pageOrder = orderService.getOrdersByStatement(statementBuilderOrder.toStatement());

		Order order = Iterables.getOnlyElement(Arrays.asList(pageOrder.getResults()));

		log(Level.FINER, "Line item <b>" + lineItemId + "</b> belongs to order " + order.getId() + " with advertiser "
				+ order.getAdvertiserId());

		// Builds an HTML list of the placeholder size types and dimensions for the log; with no
		// placeholders it writes a single notice item instead.
		CreativePlaceholder[] rgplaceholders = lineItem.getCreativePlaceholders();
		StringBuffer str = new StringBuffer();
		if (rgplaceholders == null || rgplaceholders.length == 0) {
			str.append("<li>[No specific format is specified]</li>");
		}
		// iM is the placeholder count; the size choice below depends on it.
		int iM = rgplaceholders == null ? 0 : rgplaceholders.length;
		for (int i = 0; i < iM; i++)
			str.append("<li>").append(
					rgplaceholders[i].getCreativeSizeType().getValue() + " - Size: " + rgplaceholders[i].getSize()
							.getWidth() + " x " + rgplaceholders[i].getSize().getHeight()).append("</li>");

		log(Level.FINER, "Line item <b>" + lineItemId + "</b> has the following allowed formats: <ul>" + str.toString()
				+ "</ul>");

		// Create the image asset.
		Size size = new Size();

		// TODO: check so line item has allowed format!
		if (iWidth == 0 || iHeight == 0 || iM == 1) {
			// No specific size given, or the line item only has one placeholder - use the
			// size of the first placeholder.
			if (iM == 0)
				throw new IOException("No size given and line item " + lineItemId + " has no creative placeholder");
			// This reuses the first placeholder's Size object. For example, a request for 300 x
			// 250 on a line item with exactly one 728 x 90 placeholder still produces a 728 x 90
			// creative.
			size = rgplaceholders[0].getSize();
			log(Level.FINER, "Line item will use default size " + size);
		} else {
			// Uses a specific size.
			size.setWidth(iWidth);
			// This branch runs only when both dimensions are non-zero and the line item has no
			// placeholders or at least two. For example, 300 x 250 with two placeholders builds a
			// new 300 x 250 Size.
			size.setHeight(iHeight);
			// The size is marked as exact pixels, not an aspect ratio.
			size.setIsAspectRatio(false);
			log(Level.FINER, "Line item will use specific size " + size);
		}

		// Create the creative.
		ImageCreative imageCreative = new ImageCreative();

		// When no usable name is given, a random suffix is added to reduce name clashes between
		// generated creatives.
		imageCreative.setName(strCreativeName != null && !strCreativeName.isBlank() ? strCreativeName
				: "Image creative from Corbit #" + new Random().nextInt(Integer.MAX_VALUE));

		imageCreative.setSize(size);
		// The creative inherits the advertiser of the line item's order.
		imageCreative.setAdvertiserId(order.getAdvertiserId());

		imageCreative.setDestinationUrlType(destinationType);

		if (strDestinationURL != null && !strDestinationURL.isBlank()) {
			imageCreative.setDestinationUrl(strDestinationURL);
		}

		// Add asset.
		CreativeAsset creativeAsset = new CreativeAsset();
		// A non-blank remote URL wins over the local file. The file argument is only read in the
		// else branch, so it must be non-null when there is no remote URL.
		if (strRemoteImage != null && !strRemoteImage.isBlank()) {

			log(Level.FINER, "Adds asset URL for creative asset: " + strRemoteImage);
			creativeAsset.setAssetUrl(strRemoteImage);
		} else {
			creativeAsset.setFileName(file.getFileName());
			creativeAsset.setFileSize(file.fileSize());
			// Filename, size and bytes all come from the same IFileTrainFileItem, and its local
			// file is read fully into memory.
			log(Level.FINER, "Adds file data for creative asset: " + file.getLocalFile());
			creativeAsset.setAssetByteArray(Media.getMediaDataFromFile(file.getLocalFile()));
			creativeAsset.setImageDensity(density);
		}
		imageCreative.setPrimaryImageAsset(creativeAsset);

		// Logs a collapsible HTML table of the creative and a nested table of its asset; the file
		// path cell reads the local file only when no remote URL is used.
		log(Level.FINER,
				LUtil.logWrapCollapsible("Creative for line item <b>" + lineItemId + "</b>",
						"<table><tbody><tr><td>Name</td><td>" + imageCreative.getName()
								+ "</td></tr>" + "<tr><td>Size</td><td>" + imageCreative.getSize()
								+ "</td></tr>" + "<tr><td>Advertiser ID</td><td>" + imageCreative.getAdvertiserId()
								+ "</td></tr>" + "<tr><td>Destination URL Type</td><td>"
								+ imageCreative.getDestinationUrlType() + "</td></tr>"
								+ "<tr><td>Destination URL</td><td>" + imageCreative.getDestinationUrl()
								+ "</td></tr><tr><td colspan=2>" + LUtil.logWrapCollapsible("Image Asset",
										"<table><tbody><tr><td>Asset URL</td><td>" + creativeAsset.getAssetUrl()
												+ "</td></tr>" + "<tr><td>File Path</td><td>"
												+ (strRemoteImage != null && !strRemoteImage.isBlank() ? "N/A"
														: file.getLocalFile().getAbsolutePath())
												+ "</td></tr>" + "<tr><td>File Name</td><td>"
												+ creativeAsset.getFileName() + "</td></tr>"
												+ "<tr><td>File Size</td><td>" + creativeAsset.getFileSize()
												+ "</td></tr>" + "<tr><td>Image Density</td><td>"
												+ creativeAsset.getImageDensity()
												+ "</td></tr></tbody></table>")
								+ "</td></tr></tbody></table>"));

		Creative[] creatives = null;

		// Any failure from creative creation is logged and rethrown as IOException, so no
		// association is attempted.
		try {
			creatives = creativeService.createCreatives(new Creative[] {imageCreative });
		} catch (Exception e) {
			log(Level.SEVERE, "Could not create creatives on server", e);
			throw new IOException(e);
		}

		log(Level.FINER,
				"Creatives created on server: " + (creatives == null ? "none" : "" + creatives.length));

		// Display creatives.
		for (Creative createdCreative : creatives) {
			log(Level.FINER, "A creative with ID " + createdCreative.getId() + ", name '"
					+ createdCreative.getName() + "', and type '" + createdCreative.getClass().getSimpleName() + "'"
					+ " was created and can be previewed at: " + createdCreative.getPreviewUrl());
			// This API preview URL is the result unless a site preview below replaces it.
			mapResult.put("previewURL", createdCreative.getPreviewUrl());
			lCreativeID = createdCreative.getId();
		}

		// This is true only when at least one creative was returned with a non-negative ID.
		if (lCreativeID >= 0) {

			// Create a LineItemCreativeAssociation object.
			// Associates a creative with a line item, denoting that the line item should
			// serve the given creative.
			LineItemCreativeAssociation lica = new LineItemCreativeAssociation();
			// The association links the given line item to the new creative, so the line item can
			// serve it.
			lica.setLineItemId(lineItemId);
			lica.setCreativeId(lCreativeID);

			// Creates the LICA on the server.
			LineItemCreativeAssociation[] licas = licaService
					.createLineItemCreativeAssociations(new LineItemCreativeAssociation[] {lica });

			// Each created association gets its own lookup, optional activation and optional site
			// preview.
			for (LineItemCreativeAssociation createdLica : licas) {

				log(Level.FINER, "A LICA with line item ID <b>" + createdLica.getLineItemId()
						+ "</b> and creative ID <b>" + createdLica.getCreativeId() + "</b> was created.");

				// Binding creativeId narrows the query to exactly the association just created.
				statementBuilderLICACreativeAndLineItemID = statementBuilderLICACreativeAndLineItemID
						.withBindVariableValue("creativeId", createdLica.getCreativeId());

				pageLICA = licaService
						.getLineItemCreativeAssociationsByStatement(statementBuilderLICACreativeAndLineItemID.toStatement());

				if (pageLICA != null) {
					log(Level.FINER,
							LogUtil.wrapCollapsible("Created LICA information", prettyPrint(pageLICA.getResults())));
				} else
					log(Level.WARNING, "No information about created LICA in GAM server");

				// Check if line item should be activated.
				if (typeActivate != null)
					switch (typeActivate) {

					// Reloads the line item and the creative sizes now linked to it, and activates
					// only if every placeholder size is covered.
					case ACTIVATE_IF_ALL_CREATIVES_EXISTS: {
						// Active line item if all creatives exists..
						log(Level.FINER,
								"Activate line item type is set to 'activate if all creatives exists', checks if all creatives exists");

						// Get line item using statement.
						pageLineItem = lineItemService
								.getLineItemsByStatement(statementBuilderLineItemID.toStatement());

						// Get the line item.
						lineItem = null;
						// Checks the reported total before reading results(0); lineItem stays null
						// when nothing is found, and then activation is skipped.
						if (pageLineItem.getTotalResultSetSize().intValue() > 0) {
							lineItem = pageLineItem.getResults(0);

							log(Level.FINER, LogUtil
									.wrapCollapsible("Line item information (#" + lineItem.getId() + ")",
											prettyPrint(lineItem)));
						}

						// Get the sizes in line item.
						pageLICA = licaService
								.getLineItemCreativeAssociationsByStatement(statementBuilderLICALineItemID.toStatement());

						// A set, so several creatives of the same size count once; membership
						// relies on Size equality.
						Set<Size> lstCreativeSizes = new HashSet<Size>();
						CreativePage pageCreative = null;
						if (pageLICA != null) {
							// For each association of the line item, looks up its creative by ID
							// and collects that creative's size.
							int iM1 = pageLICA.getTotalResultSetSize();
							for (int i = 0; i < iM1; i++) {
								// Get the actual creative.
								pageCreative = creativeService.getCreativesByStatement(statementBuilderCreativeID
										.withBindVariableValue("id", pageLICA.getResults(i).getCreativeId())
										.toStatement());

								if (pageCreative != null) {
									// Only the first result is read, because the lookup is by one
									// creative ID.
									lstCreativeSizes.add(pageCreative.getResults(0).getSize());
								}
							}

							log(Level.FINER,
									LogUtil.wrapCollapsible("LICA information", prettyPrint(pageLICA.getResults())));

							log(Level.FINER, LogUtil.wrapCollapsible("New sizes in line item",
									prettyPrint(lstCreativeSizes)));
						}

						// Checks if all requested image sizes have been created now.
						if (lineItem != null && isLineItemMissingCreatives(lineItem.getCreativePlaceholders(),
								lstCreativeSizes)) {
							// This branch runs when isLineItemMissingCreatives returns true,
							// meaning every placeholder size was found. For example, placeholders
							// 300x250 and 728x90 with only a 300x250 creative give false, so the
							// line item is not activated.
							log(Level.FINER,
									"The line item is not missing any creatives, will activate the line item");
							// Perform line item activation.
							lineItemService.performLineItemAction(new ActivateLineItems(),
									statementBuilderLineItemID.toStatement());
						} else
							log(Level.FINER,
									"The line item is still missing creatives, will not activate the line item");
						break;
					} // END CASE

					// Activates unconditionally, whatever creatives the line item has.
					case ALWAYS_ACTIVATE: {
						log(Level.FINER,
								"Activates line item since the type is set to 'always activate'");
						lineItemService.performLineItemAction(new ActivateLineItems(),
								statementBuilderLineItemID.toStatement());
						break;
					}

					// Any other activation type, and a null type, leave the line item as it is.
					default: {
						break;
					}

					} // END switch

				// Check to see if a preview URL was set
				if (strPreviewSite != null && !strPreviewSite.isBlank()) {

					// A site preview replaces the earlier previewURL entry in mapResult.
					log(Level.FINER, "Gets preview URL for site <b>" + strPreviewSite + "</b>");
					try {
						String strPreview = licaService.getPreviewUrl(createdLica.getLineItemId(),
								createdLica.getCreativeId(), strPreviewSite);
						mapResult.put("previewURL", strPreview);
						log(Level.FINER, "Preview URL for site " + strPreviewSite
								+ ": <b>" + strPreview + "</b>");
					} catch (RemoteException e) {
						// A failed preview is only logged; the creative and association stay
						// created and the method still returns normally.
						log(Level.SEVERE, "Could not get site preview", e);
					}
				}

			} // END for loop
		} // end if
	}

	/**
	 * Checks if all sizes of the given creative placeholders exists in the
	 * newly-created creatives. Returns true if all sizes exist.
	 * 
	 * We need to check if all sizes exists in the line item. Otherwise, do not
	 * activate the line item.
	 * 
	 * @param creativePlaceholders
	 * @param lstExistingSize
	 * @return
	 */
	private boolean isLineItemMissingCreatives(CreativePlaceholder[] creativePlaceholders, Set<Size> lstExistingSize) {
		// Returns true only when every placeholder size is in the set. A null or empty placeholder
		// array returns true, so the line item would be activated.
		int iM = creativePlaceholders == null ? 0 : creativePlaceholders.length;
		// Returns false at the first placeholder whose size is not in the set. For example,
		// placeholders 300x250 and 160x600 checked against a set holding only 300x250 return false
		// at the second placeholder.
		for (int i = 0; i < iM; i++) {
			// NOT equals
			if (!lstExistingSize.contains(creativePlaceholders[i].getSize()))
				return false;
		}
		return true;
	}

	/**
	 * Returns the number of orders in the server.
	 * 
	 * @return
	 * @throws InvalidKeyException
	 * @throws JSONException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws ClientProtocolException
	 * @throws OAuthException
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws ValidationException
	 * @throws ConfigurationLoadException
	 */
	public int doGetOrderCount() throws InvalidKeyException, JSONException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, ClientProtocolException,
			OAuthException, URISyntaxException, IOException, ValidationException, ConfigurationLoadException {

		// Logs in again, replacing the shared session, before querying.
		doLogin(getGAMConfig(), getGAMNetworkCode());

		OrderServiceInterface orderService = (OrderServiceInterface) madManagerServices.get(msession,
				OrderServiceInterface.class);

		// A page of up to 500 rows is enough, because only the total count from the response is
		// used.
		StatementBuilder statementBuilder = new StatementBuilder().orderBy("id ASC").limit(500);

		// Retrieve a small amount of orders, but return the total result set size.
		int totalResultSetSize = 0;
		OrderPage page = orderService.getOrdersByStatement(statementBuilder.toStatement());
		// An empty page (null results) returns 0 rather than reading the total.
		if (page.getResults() != null) {
			totalResultSetSize = page.getTotalResultSetSize();
		}
		return totalResultSetSize;
	}

	/**
	 * Returns the number of sites in the server.
	 * 
	 * @return
	 * @throws InvalidKeyException
	 * @throws JSONException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws ClientProtocolException
	 * @throws OAuthException
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws ValidationException
	 * @throws ConfigurationLoadException
	 */
	public int doGetSites() throws InvalidKeyException, JSONException, NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException, ClientProtocolException, OAuthException, URISyntaxException,
			IOException, ValidationException, ConfigurationLoadException {

		// Same pattern as doGetOrderCount: re-login, one page of up to 500, then the total count.
		doLogin(getGAMConfig(), getGAMNetworkCode());

		SiteServiceInterface siteService = (SiteServiceInterface) madManagerServices.get(msession,
				SiteServiceInterface.class);

		StatementBuilder statementBuilder = new StatementBuilder().orderBy("id ASC").limit(500);

		// Retrieve a small amount of sites, but return the total result set size.
		int totalResultSetSize = 0;
		SitePage page = siteService.getSitesByStatement(statementBuilder.toStatement());
		// Returns 0 when the network has no sites.
		if (page.getResults() != null) {
			totalResultSetSize = page.getTotalResultSetSize();
		}
		return totalResultSetSize;
	}

	/**
	 * Logs in into Google.
	 * 
	 * @param strConfig
	 * @param strNetworkCode
	 * 
	 * @throws InvalidKeyException
	 * @throws JSONException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws ClientProtocolException
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws OAuthException
	 * @throws ValidationException
	 * @throws ConfigurationLoadException
	 */
	private void doLogin(String strConfig, String strNetworkCode) throws InvalidKeyException, JSONException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
			ClientProtocolException, URISyntaxException, IOException, OAuthException, ValidationException,
			ConfigurationLoadException {

		// The credential builder reads the key from a file path, so the JSON is written to a
		// temporary file.
		File fileConfig = LUtil.createTempFile("CargoGAM", ".json");

		// Parsing first makes invalid JSON fail with JSONException before anything is written.
		JSONObject json = new JSONObject(strConfig);

		// deleteOnExit removes the file at JVM exit if the explicit delete at the end is never
		// reached.
		fileConfig.deleteOnExit();

		// Writes the JSON back out, indented by four spaces, in UTF-8.
		LUtil.writeFile(fileConfig, json.toString(4), "UTF-8", false);

		// Construct a Configuration that points to the JSON credentials file and the
		// network code.
		// @formatter:off
		Configuration config = new BaseConfiguration();
		// These properties are all the configuration the credential and session builders read
		// here.
		config.addProperty("api.admanager.jsonKeyFilePath", fileConfig.getAbsolutePath());
		// The session targets this network; all later service calls act on it.
		config.addProperty("api.admanager.networkCode", strNetworkCode);
		config.addProperty("api.admanager.applicationName", "Corbit");
		// The system property gam.endpoint, when set, points the services at another server.
		config.addProperty("api.admanager.endpoint", System.getProperty("gam.endpoint"));
		// @formatter:on

		AdManagerInternals.getInstance();
		// The credential is generated from the key file, so this must run before the file is
		// deleted below.
		Credential oAuth2Credential = new OfflineCredentials.Builder().forApi(OfflineCredentials.Api.AD_MANAGER)
				.from(config).build().generateCredential();

		// Construct an AdManagerSession.
		msession = new AdManagerSession.Builder().from(config).withOAuth2Credential(oAuth2Credential).build();

		// A new factory is made per login; the services requested later are tied to msession.
		madManagerServices = new AdManagerServices();

		// Deleted only after the credential and session are built, because both need the file path
		// to still be valid.
		fileConfig.delete();
	}

	/**
	 * Returns the key JSON stored by setData; it is null until setData runs.
	 */
	private String getGAMConfig() {
		return mstrConfig;
	}

	/**
	 * Returns the network code stored by setData.
	 */
	private String getGAMNetworkCode() {
		return mstrNetworkCode;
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

	/**
	 * Sends the message and optional throwable to each logger that is set; with neither set,
	 * nothing is logged.
	 */
	private void log(Level level, String strMessage, Throwable e) {
		if (getLogger() != null)
			getLogger().log(level, strMessage, e);

		if (getLogger2() != null)
			getLogger2().log(level, strMessage, e);
	}

	/**
	 * Converts the set to an array and formats it like any other array.
	 */
	private String prettyPrint(Set<?> rgData) {
		return prettyPrint(rgData.toArray());
	}

	/**
	 * Wraps each element in an HTML list item; a null array gives an empty list, "<ul></ul>".
	 */
	private String prettyPrint(Object[] rgData) {
		StringBuffer str = new StringBuffer();
		str.append("<ul>");
		int iM = rgData == null ? 0 : rgData.length;
		for (int i = 0; i < iM; i++)
			str.append("<li>").append(prettyPrint(rgData[i])).append("</li>");
		str.append("</ul>");
		return str.toString();
	}

	/**
	 * Picks the typed formatter by runtime class; any other type falls back to its toString.
	 */
	private String prettyPrint(Object data) {
		if (data instanceof LineItem)
			return prettyPrint((LineItem) data);
		else if (data instanceof LineItemCreativeAssociation)
			return prettyPrint((LineItemCreativeAssociation) data);
		else if (data instanceof AllowedFormats)
			return prettyPrint((AllowedFormats) data);
		else if (data instanceof LineItemCreativeAssociationStatus)
			return prettyPrint((LineItemCreativeAssociationStatus) data);
		else if (data instanceof Size)
			return prettyPrint((Size) data);
		else if (data instanceof CreativeSizeType)
			return prettyPrint((CreativeSizeType) data);
		else if (data instanceof CreativePlaceholder)
			return prettyPrint((CreativePlaceholder) data);
		else
			return data.toString();
	}

	/**
	 * Renders a line item as a heading plus a table of selected fields; nested formats and
	 * placeholders become HTML lists.
	 */
	private String prettyPrint(LineItem data) {

		StringBuffer str = new StringBuffer();
		// Uses the name and ID of the line item the caller passes in.
		str.append("<h4>Line item ").append(data.getName()).append(" (ID ").append(data.getId()).append("</h4>");

		str.append("<table>").append("<tbody>");
		str.append("<tr>").append("<th>").append("External ID").append("</th>").append("<td>")
				.append(data.getExternalId()).append("</td>");

		str.append("<tr>").append("<th>").append("Allowed formats").append("</th>").append("<td>")
				.append(prettyPrint(data.getAllowedFormats())).append("</td>");

		str.append("<tr>").append("<th>").append("Allows overbook").append("</th>").append("<td>")
				.append(data.getAllowOverbook()).append("</td>");

		str.append("<tr>").append("<th>").append("Creative placeholders").append("</th>").append("<td>")
				.append(prettyPrint(data.getCreativePlaceholders())).append("</td>");

		str.append("<tr>").append("<th>").append("Archived").append("</th>").append("<td>")
				.append(data.getIsArchived()).append("</td>");

		str.append("<tr>").append("<th>").append("Missing creatives").append("</th>").append("<td>")
				.append(data.getIsMissingCreatives()).append("</td>");

		str.append("</tbody>").append("</table>");
		return str.toString();
	}

	/**
	 * Renders one line item-creative association as a table of targeting, IDs, sizes and status.
	 */
	private String prettyPrint(LineItemCreativeAssociation data) {

		StringBuffer str = new StringBuffer();

		str.append("<table>").append("<tbody>");
		str.append("<tr>").append("<th>").append("Targeting name").append("</th>").append("<td>")
				.append(data.getTargetingName()).append("</td>");

		str.append("<tr>").append("<th>").append("Line Item ID").append("</th>").append("<td>")
				.append(data.getLineItemId()).append("</td>");

		str.append("<tr>").append("<th>").append("Creative ID").append("</th>").append("<td>")
				.append(data.getCreativeId()).append("</td>");

		str.append("<tr>").append("<th>").append("Sizes").append("</th>").append("<td>")
				.append(prettyPrint(data.getSizes())).append("</td>");

		str.append("<tr>").append("<th>").append("Status").append("</th>").append("<td>")
				.append(prettyPrint(data.getStatus())).append("</td>");

		str.append("</tbody>").append("</table>");
		return str.toString();
	}

	/**
	 * Renders a placeholder's targeting name, size type and size.
	 */
	private String prettyPrint(CreativePlaceholder data) {

		StringBuffer str = new StringBuffer();

		str.append("<table>").append("<tbody>");
		str.append("<tr>").append("<th>").append("Targeting name").append("</th>").append("<td>")
				.append(data.getTargetingName()).append("</td>");

		str.append("<tr>").append("<th>").append("Creative size type").append("</th>").append("<td>")
				.append(prettyPrint(data.getCreativeSizeType())).append("</td>");

		str.append("<tr>").append("<th>").append("Size").append("</th>").append("<td>")
				.append(prettyPrint(data.getSize())).append("</td>");

		str.append("</tbody>").append("</table>");
		return str.toString();
	}

	/**
	 * Renders the enum's underlying value string.
	 */
	private String prettyPrint(CreativeSizeType data) {

		StringBuffer str = new StringBuffer();
		str.append(data.getValue());
		return str.toString();
	}

	/**
	 * Formats a size as width, "x", height; for example, width 300 and height 250 give "300x250".
	 */
	private String prettyPrint(Size data) {

		StringBuffer str = new StringBuffer();
		str.append(data.getWidth()).append("x").append(data.getHeight());
		return str.toString();
	}

	/**
	 * Renders the association status as its value string.
	 */
	private String prettyPrint(LineItemCreativeAssociationStatus data) {

		StringBuffer str = new StringBuffer();
		str.append(data.getValue());
		return str.toString();
	}

	/**
	 * Renders the allowed-formats value string.
	 */
	private String prettyPrint(AllowedFormats data) {
		StringBuffer str = new StringBuffer();
		str.append(data.getValue());
		return str.toString();
	}

	/**
	 * Sets Google data.
	 * 
	 * @param strConfig
	 * @param strNetworkCode
	 */
	public void setData(String strConfig, String strNetworkCode) {
		// Stores the credentials used by every later login; call this before any of the public
		// operations.
		mstrNetworkCode = strNetworkCode;
		mstrConfig = strConfig;
	}

	/**
	 * Two overloads pick the logging target by parameter type; each one sets only its own field.
	 */
	public void setLogger(Logger logger) {
		this.mlogger = logger;
	}

	/**
	 * Sets the LogListener target, which receives the same messages as the Logger.
	 */
	public void setLogger(LogListener logger) {
		this.mlogger2 = logger;
	}
}
