package se.obmevo.corbit.common.notification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Base notification for Corbit
 * 
 */
public abstract class ASystemNotification implements ISystemNotification {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// STATIC VARIABLE
	////////////////////////////////////////////////////////////////////////////////////////////////

	private static final long serialVersionUID = 1L;



	////////////////////////////////////////////////////////////////////////////////////////////////
	// MEMBER VARIABLE
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Type of this warning
	 */
	private INotificationType mtype;

	/**
	 * When this warning occured
	 */
	private NotificationWhen mWhen;

	/**
	 * Message for this warning
	 */
	private String mstrMessage;

	/**
	 * Objects for this warning type
	 */
	private Object mobj;

	/**
	 * Identifies the workflow and task that this notification belongs to.
	 */
	private String mstrWorkflowVCID;

	/**
	 * Time when issue occured and later each time that it reoccurs
	 */
	private List<Date> mvOccasion;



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
	public ASystemNotification(INotificationType type, NotificationWhen when, String strMessage, Object object)
	{
		// The first timestamp is added here, before anything else, so the occasion list is never
		// empty after construction. getCreationTime and getLatestOccasion index into it without
		// checking size.
		addTime(Calendar.getInstance().getTime());
		mWhen = when;
		mtype = type;
		mstrMessage = strMessage;
		mobj = object;
	}

	/**
	 * Add another timestamp to this notification
	 * 
	 * @param date
	 *            timestamp to add
	 */
	public void addTime(Date date)
	{
		// Appends with no check for order or duplicates, so getLatestOccasion returns the last one
		// added, not the greatest date.
		getOccasions().add(date);
	}

	/**
	 * Return when original creation happened
	 * 
	 * @see se.obmevo.corbit.common.notification.ISystemNotification#getCreationTime()
	 */
	@Override
	public Date getCreationTime()
	{
		// Index 0 is the constructor's timestamp only as long as no caller removes entries from
		// the list returned by getOccasions.
		return getOccasions().get(0);
	}

	/**
	 * @see se.obmevo.corbit.common.notification.ISystemNotification#getType()
	 */
	@Override
	public INotificationType getType()
	{
		return mtype;
	}

	/**
	 * @see se.obmevo.corbit.common.notification.ISystemNotification#getMessage()
	 */
	@Override
	public String getMessage()
	{
		return mstrMessage;
	}

	/**
	 * @return most recent time when this notification occured
	 */
	public Date getLatestOccasion()
	{
		// With only the constructor's timestamp present, size is 1, so this returns the same date
		// as getCreationTime.
		return getOccasions().get(getOccasions().size() - 1);
	}

	/**
	 * @return Returns object that is referenced by this object.
	 */
	public Object getObject()
	{
		return mobj;
	}

	/**
	 * Gets all the time stamps for this notification
	 * 
	 * @return list of time stamps
	 */
	public List<Date> getOccasions()
	{
		// The live list is returned, not a copy, so callers that add or remove entries change this
		// notification directly.
		if (mvOccasion == null) {
			mvOccasion = new ArrayList<Date>();
		}
		return mvOccasion;
	}

	/**
	 * @return the virtual ID for the workflow
	 */
	public String getWorkflowVCID()
	{
		return mstrWorkflowVCID;
	}

	/**
	 * @return Returns when this notification happened
	 */
	public NotificationWhen getWhen()
	{
		return mWhen;
	}

	/**
	 * Tell whether the given two ISystemNotification is the same or not.<br>
	 * Compares type, occurrence classification, referenced object and workflow ID; occasion times are not compared.
	 * 
	 * @param notification
	 *            second notification to compare with
	 */
	public boolean isSame(ASystemNotification notification)
	{
		// Message and occasion times are ignored, so two notifications that differ only in text
		// count as the same. The argument and this object's type must not be null. When is
		// compared by identity, which holds for enum constants.
		if (getType().equals(notification.getType())
			&& getWhen() == notification.getWhen()
			&& (getObject() == null ? notification.getObject() == null : getObject().equals(notification.getObject()))
			&& (getWorkflowVCID() == null ? notification.getWorkflowVCID() == null : getWorkflowVCID().equals(notification.getWorkflowVCID())))
		{
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set the virtual ID for the workflow
	 * 
	 * @param strStationVCID
	 *            virtual ID of the workflow
	 */
	public void setWorkflowVCID(String strStationVCID)
	{
		mstrWorkflowVCID = strStationVCID;
	}

}
