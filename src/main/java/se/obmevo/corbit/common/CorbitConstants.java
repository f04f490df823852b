/*
 * Gathers the fixed identifiers of the Corbit code in one place: servlet and workflow-map IDs,
 * input key prefixes, work-bucket and preference keys, server-info and server-config keys, server
 * status codes, API request names, broadcast topics and events, workflow component IDs and
 * connector IDs. Every member is a public static final field. All but the two arrow characters are
 * set from literals, so they are compile-time constants that javac copies into each class that
 * reads them, and a changed value only reaches classes that are recompiled. The class has no
 * methods and no state that changes after initialization.
 */
package se.obmevo.corbit.common;

import se.obmevo.util.OSUtil;

public class CorbitConstants {

	/**********************************************
	 * 
	 * Servlet and initialization
	 * 
	 **********************************************/
	public static final String CORBIT_SERVLET_NAME = "CorbitServlet";

	/**********************************************
	 * 
	 * Special objects
	 * 
	 **********************************************/

	public static final String WORKFLOW_MAP_LINK_INITIAL_ID = "INITIAL";
	/**
	 * This and the INITIAL ID are bare upper-case words, so neither can equal any of the dotted
	 * "system." component IDs further down.
	 */
	public static final String WORKFLOW_MAP_ERROR_ID = "ERROR";

	/**********************************************
	 * 
	 * REST and root object
	 * 
	 **********************************************/
	public static final String INPUT_HEADER_NAME_PREFIX = "headername.";
	/**
	 * Each INPUT_ prefix ends in a dot, which keeps it apart from the name joined to it:
	 * INPUT_PARAMETER_NAME_PREFIX + "id" gives "parametername.id".
	 */
	public static final String INPUT_PARAMETER_NAME_PREFIX = "parametername.";
	public static final String INPUT_KEY_BUCKET_PREFIX = "bucket.";
	public static final String INPUT_OBMEVO_DISLAY_ADS_IMAGE_PREFIX = "laidbackdisplayadsimage.";

	/**********************************************
	 * 
	 * Work bucket
	 * 
	 **********************************************/

	public static final String WBK_PORTFOLIO_ASSET = "Portfolio.Asset";
	/**
	 * The list key is the single-asset key with "-list" appended, so the two strings differ only
	 * in that suffix.
	 */
	public static final String WBK_PORTFOLIO_ASSET_LIST = "Portfolio.Asset-list";

	/**********************************************
	 * 
	 * Preferences
	 * 
	 **********************************************/
	public static final String PREF_LICENSE_PATH = "lic.path";
	
	
	
	
	/**********************************************
	 * 
	 * Upload/download characters
	 * 
	 **********************************************/
		
	public static final String UPLOAD_CHAR =   OSUtil.isWindows()  ? "^" : "⬆";
	/**
	 * Unlike every other field here, the two arrow characters come from calling OSUtil.isWindows()
	 * during class initialization, so they are not compile-time constants. Each is fixed once per
	 * JVM: Windows gets the ASCII "^" and "v", other systems get the Unicode arrows. Reading
	 * either one triggers initialization of this class.
	 */
	public static final String DOWNLOAD_CHAR = OSUtil.isWindows()  ? "v" : "⬇";
	
	
	/**********************************************
	 * 
	 * Plug-ins
	 * 
	 **********************************************/

	public final static int REQUIRED_PLUGIN_API_VERSION = 2;

	// Plugin IDs
	public static final int SYSTEM_PLUGIN = 102032;



	/**********************************************
	 * 
	 * Notification setups
	 * 
	 **********************************************/

	public final static String NOTIFICATION_KEY_ID = "notificationKeyID";

	/**********************************************
	 * 
	 * Date/time formats
	 * 
	 **********************************************/

	public final static String HOUR_DAY_FORMAT = "HH:mm";

	/**********************************************
	 * 
	 * Server info and setup
	 * 
	 **********************************************/

	public final static String SERVERINFO_SERVER_VERSION = "serverVersion";
	/**
	 * The SERVERINFO_ keys are lower-camel words with no dots, while the SERVER_INFO_ keys further
	 * down start with "info.", so the two groups use different spellings although their field
	 * names look alike.
	 */
	public final static String SERVERINFO_CLIENT_VERSION = "clientVersion";
	public final static String SERVERINFO_MANUAL_VERSION = "manualVersion";
	/**
	 * These broadcast keys differ from the SERVER_CONFIG_BROADCAST_ keys below ("broadcastHost"
	 * against "broadcast.host"), so a string lookup made with one will not match an entry stored
	 * under the other.
	 */
	public final static String SERVERINFO_BROADCAST_HOST = "broadcastHost";
	public final static String SERVERINFO_BROADCAST_PORT = "broadcastPort";
	public final static String SERVERINFO_STATISTICS = "serverStatistics";

	public static final String SERVER_CONFIG_BROADCAST_HOST = "broadcast.host";
	/**
	 * The value is "broadcast.port" plus ".tcp", so it is a different key from a plain
	 * "broadcast.port".
	 */
	public static final String SERVER_CONFIG_BROADCAST_PORT_TCP = "broadcast.port.tcp";

	public static final String SERVER_CONFIG_FOLDER_CACHE = "cacheFolder";
	public static final String SERVER_CONFIG_FOLDER_TEMP = "tempFolder";

	public static final String SERVER_CONFIG_FOLDER_LOG = "logFolder";
	public static final String SERVER_CONFIG_LOG_LEVEL = "logLevel";
	public static final String SERVER_CONFIG_LOG_FOLDER_CLEANUP_DAYS = "logFolderCleanupDays";
	public static final String SERVER_CONFIG_WORKFLOW_ACTIVITY_LOG_CLEANUP_DAYS = "workflowActivityLogCleanupDays";

	public static final String SERVER_CONFIG_FOLDER_SYSTEM_BACKUP = "systemBackupFolder";
	public static final String SERVER_CONFIG_SYSTEM_BACKUP_TIME = "systemBackupTime";
	public static final String SERVER_CONFIG_SYSTEM_BACKUP_INTERVAL = "systemBackupInterval";
	public static final String SERVER_CONFIG_SYSTEM_BACKUP_FOLDER_CLEANUP_DAYS = "systemBackupFolderCleanupDays";

	public static final String SERVER_CONFIG_FOLDER_VERSION_BACKUP = "versionBackupFolder";
	
	public static final String SERVER_CONFIG_WWW_PORT = "www.port";
	/**
	 * Unlike the key strings around it, this is an int value, not a key name; as a compile-time
	 * constant the number is copied into every class that reads it.
	 */
	public static final int SERVER_CONFIG_WWW_PORT_DEFAULT = 1976;

	public static final String SERVER_CONFIG_WWW_SSL_ENABLED = "www.ssl.enabled";
	public static final String SERVER_CONFIG_WWW_SSL_PORT = "www.ssl.port";
	public static final String SERVER_CONFIG_WWW_SSL_KEYTYPE = "www.ssl.keystoreType";
	/**
	 * The field says KEYPASSWORD, but the key string it holds ends in "keystorePass".
	 */
	public static final String SERVER_CONFIG_WWW_SSL_KEYPASSWORD = "www.ssl.keystorePass";
	public static final String SERVER_CONFIG_WWW_SSL_KEYFILE = "www.ssl.keystoreFile";
	public static final String SERVER_CONFIG_WWW_SSL_KEYALIAS = "www.ssl.keyAlias";

	public static final String SERVER_INFO_LATEST_BACKUP = "info.latestBackup";
	public static final String SERVER_INFO_NEXT_BACKUP = "info.nextBackup";

	// Server status
	public final static int SERVER_STATUS_STOPPED = 100;
	/**
	 * The four status codes are distinct int values (100, 101, 201, 401); a new status needs a
	 * value not already used here.
	 */
	public final static int SERVER_STATUS_INITIALIZING = 101;
	public final static int SERVER_STATUS_STARTING_UP = 201;
	public final static int SERVER_STATUS_LICENSE_ISSUE = 401;

	/**
	 * Every API request name starts with "api-", which no broadcast, component or connector value
	 * here does, so they cannot collide. The one server-service request, "sendTestEmail", has no
	 * such prefix.
	 */
	public final static String CORBIT_REQUEST_API_GET_SERVER_INFO = "api-getServerInfo";
	public final static String CORBIT_REQUEST_API_GET_HANDLE_EVENTS = "api-getHandleEvents";
	
	public final static String CORBIT_REQUEST_API_GET_SYSTEM_SETUP = "api-getSystemSetup";

	public final static String CORBIT_REQUEST_API_GET_SYSTEM_BACKUP_ITEMS = "api-getSystemBackupItems";
	public final static String CORBIT_REQUEST_API_SYSTEM_BACKUP = "api-systemBackup";
	public final static String CORBIT_REQUEST_API_RESTORE_SYSTEM_BACKUP = "api-restoreSystemBackup";
	public final static String CORBIT_REQUEST_API_LOAD_WORKFLOW_OBJECT_DETAILS = "api-loadWorkflowObjectDetails";
	public final static String CORBIT_REQUEST_API_LOGIN = "api-login";
	public final static String CORBIT_REQUEST_API_PING = "api-ping";
	
	
	/**************************************************
	 * 
	 * License
	 * 
	 **************************************************/
	
	public final static String CORBIT_REQUEST_API_UPDATE_LICENSE = "api-updateLicense";
	
	
	/**************************************************
	 * 
	 * Save/DELETE
	 * 
	 **************************************************/
	
	public final static String CORBIT_REQUEST_API_DELETE_CARGO_SERVER = "api-deleteCargoServer";
	/**
	 * The field names for IPTC and XMP say CUSTOMIZED, but the values are just "api-deleteIPTC"
	 * and "api-deleteXMP"; the matching save requests follow the same pattern.
	 */
	public final static String CORBIT_REQUEST_API_DELETE_CUSTOMIZED_IPTC = "api-deleteIPTC";
	public final static String CORBIT_REQUEST_API_DELETE_CUSTOMIZED_XMP = "api-deleteXMP";
	public final static String CORBIT_REQUEST_API_DELETE_GAM_SERVER = "api-deleteGAMServer";
	public final static String CORBIT_REQUEST_API_DELETE_PORTFOLIO_SERVER = "api-deletePortfolioServer";
	public final static String CORBIT_REQUEST_API_DELETE_SMTP = "api-deleteSMTP";
	
	
	/**
	 * Every delete request has a save counterpart except workflow handlers. Every save has a
	 * delete counterpart except server config values and integration tool setup. The running-state
	 * request starts with "api-set", not "api-save".
	 */
	public final static String CORBIT_REQUEST_API_DELETE_USER = "api-deleteUser";
	public final static String CORBIT_REQUEST_API_DELETE_WORKFLOW = "api-deleteWorkflow";
	public final static String CORBIT_REQUEST_API_DELETE_WORKFLOW_COMPONENT = "api-deleteWorkflowComponent";
	public final static String CORBIT_REQUEST_API_DELETE_WORKFLOW_HANDLERS = "api-deleteWorkflowHandlers";
	public final static String CORBIT_REQUEST_API_DELETE_SYSTEM_BUCKET = "api-deleteSystemBucket";
	public final static String CORBIT_REQUEST_API_SAVE_CARGO_SERVER = "api-saveCargoServer";
	public final static String CORBIT_REQUEST_API_SAVE_CUSTOMIZED_IPTC = "api-saveIPTC";
	public final static String CORBIT_REQUEST_API_SAVE_CUSTOMIZED_XMP = "api-saveXMP";
	public final static String CORBIT_REQUEST_API_SAVE_GAM_SERVER = "api-saveGAMServer";
	public final static String CORBIT_REQUEST_API_SAVE_PORTFOLIO_SERVER = "api-savePortfolioServer";
	public final static String CORBIT_REQUEST_API_SAVE_SERVER_CONFIG_VALUES = "api-saveServerConfigValues";
	public final static String CORBIT_REQUEST_API_SAVE_SYSTEM_BUCKET = "api-saveSystemBucket";
	public final static String CORBIT_REQUEST_API_SAVE_SMTP = "api-saveSMTP";
	
	
	public final static String CORBIT_REQUEST_API_SAVE_USER = "api-saveUser";
	
	public final static String CORBIT_REQUEST_API_SAVE_INTEGRATION_TOOL_SETUP = "api-saveIntegrationToolSetup";
	public final static String CORBIT_REQUEST_API_SAVE_WORKFLOW = "api-saveWorkflow";
	public final static String CORBIT_REQUEST_API_SAVE_WORKFLOW_COMPONENT = "api-saveWorkflowComponent";
	public final static String CORBIT_REQUEST_API_SET_WORKFLOW_RUNNING_STATE = "api-setWorkflowRunningState";

	
	/**************************************************
	 * 
	 * Workflow server-services
	 * 
	 **************************************************/
	
	public static final String FTSERVER_REQUEST_SEND_TEST_EMAIL = "sendTestEmail";
	

	/**************************************************
	 * 
	 * broadcasts. If changes are made, please sync sender
	 * and receiver classes, if needed
	 * 
	 **************************************************/
	public final static String BROADCAST_TOPIC_GENERAL = "topic.general";
	/**
	 * All three topics start with "topic.", and none of the event values below do, so a topic
	 * string never equals an event string.
	 */
	public final static String BROADCAST_TOPIC_SETUP = "topic.setup";
	public final static String BROADCAST_TOPIC_LIVE = "topic.live";

	/**
	 * Item and component-class events are dotted strings. The external-tool, license, server and
	 * live-workflow events below are single lower-camel words.
	 */
	public final static String BROADCAST_ITEM_ADDED = "item.added";
	public final static String BROADCAST_ITEM_MODIFIED = "item.modified";
	public final static String BROADCAST_ITEM_REMOVED = "item.removed";
	
	public final static String BROADCAST_WCMP_CLASS_ADDED = "workflowComponent.class.added";
	public final static String BROADCAST_WCMP_CLASS_REMOVED = "workflowComponent.class.removed";
	
	public final static String BROADCAST_EXTERNAL_TOOL_SETUP_CHANGE = "setupChange";
	public final static String BROADCAST_EXTERNAL_TOOL_STATUS_CHANGE = "statusChange";
	public final static String BROADCAST_EXTERNAL_TOOL_VERSION_CHANGE = "versionChange";

	public final static String BROADCAST_LICENSE_CHANGE = "licenseChange";


	public final static String BROADCAST_SERVER_INFO_NEXT_BACKUP = "serverInfoNextBackup";
	public final static String BROADCAST_SERVER_INFO_SET = "serverInfoSet";

	public final static String BROADCAST_SERVER_PROPERTY_SET = "serverPropertySet";

	/**
	 * The seven live-workflow values are short words such as "event" and "cacheLoaded" with no
	 * workflow prefix. Each differs from the others and from every other broadcast value in this
	 * section.
	 */
	public static final String BROADCAST_LIVE_WORKFLOW_CACHE_LOADED = "cacheLoaded";
	public static final String BROADCAST_LIVE_WORKFLOW_EVENT = "event";
	public static final String BROADCAST_LIVE_WORKFLOW_OBJECT_CHANGE = "objectChange";
	public static final String BROADCAST_LIVE_WORKFLOW_OBJECT_DONE = "objectDone";
	public static final String BROADCAST_LIVE_WORKFLOW_OBJECT_REMOVED = "objectRemoved";
	public static final String BROADCAST_LIVE_WORKFLOW_CACHE_REMOVAL = "cacheRemoval";
	/**
	 * The field name ends in CHANGED, but the value is "sourceChange".
	 */
	public static final String BROADCAST_LIVE_WORKFLOW_SOURCE_CHANGED = "sourceChange";

	/**************************************************
	 * 
	 * Cargo and primary component IDs
	 * 
	 **************************************************/
	public final static String WCMP_SOURCE_EMAIL = "system.source.email";
	/**
	 * Component IDs have the form "system.<kind>.<name>", where kind is source, filter or action.
	 * Because the kind is part of the value, one name can appear under several kinds: email does
	 * under all three, and timer under source and filter.
	 */
	public final static String WCMP_SOURCE_FOLDER = "system.source.folder";
	/**
	 * This value ends in upper-case "FTP", while the FTP action is "system.action.ftp", so the two
	 * differ in case as well as in kind.
	 */
	public final static String WCMP_SOURCE_FTP = "system.source.FTP";
	public final static String WCMP_SOURCE_MULTIFOLDER = "system.source.multifolder";

	public final static String WCMP_SOURCE_PORTFOLIO_CATALOG = "system.source.portfolioCatalogs";
	public final static String WCMP_SOURCE_TIMER = "system.source.timer";

	public final static String WCMP_FILTER_EMAIL = "system.filter.email";
	public final static String WCMP_FILTER_FILE = "system.filter.file";
	public final static String WCMP_FILTER_FOLDER = "system.filter.folder";
	public final static String WCMP_FILTER_MISC = "system.filter.misc";
	public final static String WCMP_FILTER_TIMER = "system.filter.timer";

	public final static String WCMP_ACTION_ADPOINT = "system.action.adPoint";
	public final static String WCMP_ACTION_APPLE_SCRIPT = "system.action.appleScript";
	public final static String WCMP_ACTION_BACKUP = "system.action.backup";
	public final static String WCMP_ACTION_BUCKET = "system.action.bucket";
	public final static String WCMP_ACTION_CALLAS_PDFTOOLBOX = "system.action.callasPDFToolbox";
	public final static String WCMP_ACTION_CARGO = "system.action.cargo";
	public final static String WCMP_ACTION_CHAR_CONVERTER = "system.action.charConverter";
	public final static String WCMP_ACTION_CLARO = "system.action.claro";

	public final static String WCMP_ACTION_CLI = "system.action.cli";
	public final static String WCMP_ACTION_COPY = "system.action.copy";
	public final static String WCMP_ACTION_DATABASE = "system.action.database";
	public final static String WCMP_ACTION_DELETE = "system.action.delete";
	/**
	 * "system.action.email" is a leading part of the emailCopy and emailMove IDs, so a startsWith
	 * test on it matches all three; exact equality tells them apart.
	 */
	public final static String WCMP_ACTION_EMAIL = "system.action.email";
	public final static String WCMP_ACTION_EMAIL_COPY = "system.action.emailCopy";
	public final static String WCMP_ACTION_EMAIL_MOVE = "system.action.emailMove";
	public final static String WCMP_ACTION_FACEBOOK = "system.action.facebook";

	public final static String WCMP_ACTION_FEEDBACK_UPLOAD = "system.action.feedbackUpload";
	/**
	 * "system.action.forEach" is likewise a leading part of "system.action.forEachAsset".
	 */
	public final static String WCMP_ACTION_FOR_EACH = "system.action.forEach";
	public final static String WCMP_ACTION_FOR_EACH_ASSET = "system.action.forEachAsset";
	public final static String WCMP_ACTION_FTP = "system.action.ftp";
	public final static String WCMP_ACTION_GOOGLE_AD_MANAGER = "system.action.GAM";
	public final static String WCMP_ACTION_IMAGEMAGICK = "system.action.imageMagick";
	public final static String WCMP_ACTION_IPTC = "system.action.iptc";
	public final static String WCMP_ACTION_OBMEVO_DISPLAY_ADS = "system.action.laidbackdisplayAds";
	public final static String WCMP_ACTION_MOVE = "system.action.move";
	public final static String WCMP_ACTION_PDF_MERGE = "system.action.pdfMerge";
	public final static String WCMP_ACTION_PDF_SPLIT = "system.action.pdfSplit";
	public final static String WCMP_ACTION_PORTFOLIO = "system.action.portfolio";
	public final static String WCMP_ACTION_QUARK = "system.action.quark";
	public final static String WCMP_ACTION_REST = "system.action.REST";
	public final static String WCMP_ACTION_RIGHTS_CHANGER = "system.action.rightsChanger";
	public final static String WCMP_ACTION_SOFTCOLOR = "system.action.softColor";
	/**
	 * The value ends in "stopStation", so searching for "stopWorkflow" will not find this ID.
	 */
	public final static String WCMP_ACTION_STOP_WORKFLOW = "system.action.stopStation";
	public final static String WCMP_ACTION_STORAGE = "system.action.storage";
	public final static String WCMP_ACTION_TEXT_FILE = "system.action.textFile";
	public final static String WCMP_ACTION_UNZIP = "system.action.unzip";
	public final static String WCMP_ACTION_WAIT = "system.action.wait";
	public final static String WCMP_ACTION_XMP = "system.action.xmp";
	public final static String WCMP_ACTION_ZIP = "system.action.zip";

	/**************************************************
	 * 
	 * Connector IDs
	 * 
	 **************************************************/
	public final static String CONNECTOR_INPUT = "input";
	/**
	 * Connector IDs are bare words with no "system." prefix. "pass" is a leading part of "passon",
	 * so only an exact comparison separates the FILTER_PASS and PASSON connectors.
	 */
	public final static String CONNECTOR_PASSON = "passon";
	public final static String CONNECTOR_FILTER_PASS = "pass";
	public final static String CONNECTOR_FILTER_NO_PASS = "noPass";

	/**************************************************
	 * 
	 * VIID IDs
	 * 
	 **************************************************/

	public final static String VIID_INITIAL_SOURCE = "sources";

}
