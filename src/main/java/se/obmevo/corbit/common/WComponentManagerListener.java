package se.obmevo.corbit.common;

import java.util.EventListener;

/**
 * Listener on the component registry of the caller ({@link IWComponentUtil}): component classes
 * and components that are added, changed or removed.
 */
public interface WComponentManagerListener extends EventListener
{
   /**
    * A component was added.
    *
    * @param mod The component.
    */
   public void workflowComponentAdded( IWComponentModel mod );

   /**
    * A component was changed.
    *
    * @param mod The component.
    */
   public void workflowComponentChanged( IWComponentModel mod );

   /**
    * A component class was added.
    *
    * @param strClassID The class ID.
    */
   public void workflowComponentClassAdded( String strClassID );

   /**
    * A component class was removed.
    *
    * @param strClassID The class ID.
    */
   public void workflowComponentClassRemoved( String strClassID );

   /**
    * A component was removed.
    *
    * @param mod The component.
    */
   public void workflowComponentRemoved( IWComponentModel mod );
}
