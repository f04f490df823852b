/*
 * Callback pair for a notification holder: one method gets the notifications just added, the other
 * those just removed, each passed as a list.
 */
package se.obmevo.core;

import java.util.EventListener;
import java.util.List;

/**
 * Listens to notifications added to or removed from a {@link NotificationHolder}.
 */
public interface NotificationChangeListener extends EventListener
{
   public void notificationsAdded( List<? extends NotificationData> lst );

   public void notificationsRemoved( List<? extends NotificationData> lst );
}
