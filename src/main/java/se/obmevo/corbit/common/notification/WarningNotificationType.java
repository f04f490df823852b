package se.obmevo.corbit.common.notification;

/**
 * Enumeration of the different warning types.
 * 
 */
public enum WarningNotificationType implements INotificationType {

	/**
	 * Relates to that Corbit could not delete file during for example file download
	 */
	COULD_NOT_DELETE_FILE,

	/**
	 * Could not connect to portfolio (or other risk-logger-entry, like codes)
	 */
	CONNECTION_FAILED,

	/**
	 * DB driver could not be loaded
	 */
	DATABASE_DRIVER_NOT_LOADED,

	/**
	 * If folder of mail account could not be read
	 */
	EMAIL_FOLDER_READ,

	/**
	 * File was not found
	 */
	FILE_NOT_FOUND,

	/**
	 * Relates to multiple loading of the same plugin for different components.
	 */
	PLUGIN_ALREADY_LOADED,

	/**
	 * When custom IPTC object is registered in Delite
	 */
	REGISTER_CUSTOM_IPTC,

	/**
	 * When scan interval is too short
	 */
	SHORT_SCAN_INTERVAL,

	/**
	 * Source is not accessible due to lack of authorization or being locked.
	 */
	SOURCE_NOT_ACCESSIBLE,

	/**
	 * Source wasn't found, i.e. there are no file in the specified folder
	 */
	SOURCE_NOT_FOUND,
}
