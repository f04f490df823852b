package se.obmevo.corbit.common.notification;

/**
 * Super class for all warnings in Corbit.
 * 
 */
public class FTWarning extends ASystemNotification {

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
	 *            type of warning
	 * @param when
	 *            when the notification occurred
	 * @param strMessage
	 *            description of warning
	 * @param obj
	 *            object that is affected (file, folder...)
	 */
	public FTWarning(INotificationType type, NotificationWhen when, String strMessage, Object obj)
	{
		// Adds no state of its own. The base constructor stamps the creation time, so every
		// FTWarning starts with exactly one occasion.
		super(type, when, strMessage, obj);
	}



}
