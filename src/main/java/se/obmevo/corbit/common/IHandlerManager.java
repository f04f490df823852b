/*
 * Callbacks through which a handler manager reports changes on a handling run, such as the action
 * count, the current component, added events, queue changes, error marks, properties, reset times,
 * source objects and bucket items. Each method takes the HandlingModel concerned as its first
 * argument. One listener can therefore tell many handlers apart without keeping its own state for
 * each.
 */
package se.obmevo.corbit.common;

import se.obmevo.IItemWrapper;
import se.obmevo.bucket.IBucketItem;

/**
 * Listener interface for handler manager.
 */
public interface IHandlerManager {

    public void handlerActionCountSet(final HandlingModel model, final int iCount);

    public void handlerCurrentWCChanged(final HandlingModel model, final IWComponentModel wc);

    public void handlerEventAdded(final HandlingModel model, final HandlingEvent event);

    public void handlerHandlingQueueAdded(final HandlingModel model, final ItemQueue queue);

    public void handlerHandlingQueueChanged(final HandlingModel model, final ItemQueue queue);

    public void handlerHandlingQueueRemoved(final HandlingModel model, final ItemQueue queue);

    public void handlerMarkedAsError(final HandlingModel model, final String strReason);

    /**
     * The property name and value arrive as plain strings, with the persist flag passed along with
     * them.
     */
    public void handlerPropertySet(final HandlingModel model, final String strName, final String strValue,
            final boolean fPersist);

    public void handlerResetErrorTimeSet(final HandlingModel model, final long lTime);

    public void handlerSourceObjectSet(final HandlingModel model, final IItemWrapper wrapper);

    public void handlerStrongBucketSet(final HandlingModel model, final String strKey, final IBucketItem item);

}
