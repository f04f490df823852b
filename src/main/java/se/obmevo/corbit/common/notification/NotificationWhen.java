package se.obmevo.corbit.common.notification;

/**
 * Classification of notification occurrence
 * 
 */
public enum NotificationWhen {

	/**
	 * Notification raised at business logic startup
	 */
	AT_STARTUP,

	/**
	 * Notification raised during business logic
	 */
	AT_RUNTIME,

	/**
	 * Notification raised at system setup, e.g. on plugin loading
	 */
	AT_SETUP;
}
