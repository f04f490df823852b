package se.obmevo.corbit.common.notification;

/**
 * Interface for implementation of notification types.
 */
public interface INotificationType {

	// MARKER INTERFACE

}
