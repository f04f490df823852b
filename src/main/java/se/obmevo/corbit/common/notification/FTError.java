package se.obmevo.corbit.common.notification;

/**
 * Base for all errors in Corbit
 * 
 */
public class FTError extends ASystemNotification {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// STATIC VARIABLE
	////////////////////////////////////////////////////////////////////////////////////////////////

	private static final long serialVersionUID = 1L;



	////////////////////////////////////////////////////////////////////////////////////////////////
	// MEMBER METHOD
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor
	 * 
	 * @param type
	 *            type of notification
	 * @param when
	 *            when the notification occurred
	 * @param strMessage
	 *            description of notification
	 * @param object
	 *            object that is affected (file, folder...)
	 */
	public FTError(INotificationType type, NotificationWhen when, String strMessage, Object object)
	{
		// Adds no state of its own. The base constructor stamps the creation time, so every
		// FTError starts with exactly one occasion.
		super(type, when, strMessage, object);
	}



}
