package se.obmevo.corbit.common.notification;

/**
 * Enumeration of the different error types.
 * 
 */
public enum ErrorNotificationType implements INotificationType {

	/**
	 * Application Error
	 */
	APPLICATION_ERROR,

	/**
	 * Classload configuration
	 */
	CLASSLOAD_CONFIGURATION,

	/**
	 * Error while loading plugin
	 */
	LOADING_PLUGIN,

	/**
	 * Max suspended workflows reached
	 */
	MAX_SUSPENSION_REACHED,

	/**
	 * Plugin API version
	 */
	PLUGIN_API_VERSION,

	/**
	 * Application is unable to save core preferences
	 */
	SAVING_CORE_PREFERENCES,

	/**
	 * Application is unable to save server configuration
	 */
	SAVING_SERVER_CONFIG,

	/**
	 * Unknown error when applying an action to a data source
	 */
	UNKNOWN_ACTION_ERROR
}
