/*
 * Contract for an owner of one shared notification list, letting listeners register and unregister
 * for the owner's add and remove events.
 */
package se.obmevo.core;

import java.util.List;

/**
 * Holds notifications and tells listeners about changes to them.
 */
public interface NotificationHolder
{
   /**
    * @return The same mutable list on every call; lock on it while changing it.
    */
   public List<NotificationData> notifications();

   public void addNotificationChangeListener( NotificationChangeListener listener );

   public void removeNotificationChangeListener( NotificationChangeListener listener );
}
