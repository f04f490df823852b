package se.obmevo.corbit.common.notification;

import java.io.Serializable;
import java.util.Date;

/**
 * Interface for all warnings of Corbit.
 * 
 */
public interface ISystemNotification extends Serializable {

	////////////////////////////////////////////////////////////////////////////////////////////////
	// MEMBER METHOD
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * @return Creation time of the warning (first if warning occurred multiple times)
	 */
	public Date getCreationTime();

	/**
	 * @return Type of warning
	 */
	public INotificationType getType();

	/**
	 * @return Returns the message from this warning.
	 */
	public String getMessage();

}
