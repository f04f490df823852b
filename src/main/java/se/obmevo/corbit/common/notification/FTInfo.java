package se.obmevo.corbit.common.notification;

/**
 * Super class for all infos in Delite.
 * 
 */
public class FTInfo extends ASystemNotification {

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
	 *            type of info
	 * @param when
	 *            when the notification occurred
	 * @param strMessage
	 *            description of info
	 */
	public FTInfo(INotificationType type, NotificationWhen when, String strMessage)
	{
		// The affected object is always null, so isSame compares two infos only by type, when and
		// workflow ID.
		super(type, when, strMessage, null);
	}

}
