package se.obmevo.corbit.common.notification;

/**
 * Enumeration of the different info types.
 * 
 */
public enum InfoNotificationType implements INotificationType {

	/**
	 * New version of Delite Controller available
	 */
	NEW_VERSION_AVAILABLE
}
