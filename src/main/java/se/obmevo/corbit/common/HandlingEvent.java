package se.obmevo.corbit.common;

import java.io.Serializable;

/**
 * One event in the life of a handler (see {@link IHandlerManager#handlerEventAdded}): when it
 * happened, in which component, and what happened.
 */
public class HandlingEvent implements Serializable
{
   private static final long serialVersionUID = 1L;

   /* Local data members */
   private final long mlTime;
   private final String mstrComponentVIID;
   private final String mstrMessage;

   /**
    * Create an event.
    *
    * @param lTime When it happened, milliseconds since the epoch.
    * @param strComponentVIID The VIID of the component it happened in, or <code>null</code>.
    * @param strMessage What happened.
    */
   public HandlingEvent( long lTime, String strComponentVIID, String strMessage )
   {
      mlTime = lTime;
      mstrComponentVIID = strComponentVIID;
      mstrMessage = strMessage;
   }

   /**
    * Get the VIID of the component the event happened in.
    *
    * @return The VIID, or <code>null</code>.
    */
   public String getComponentVIID()
   {
      return mstrComponentVIID;
   }

   /**
    * Get what happened.
    *
    * @return The message.
    */
   public String getMessage()
   {
      return mstrMessage;
   }

   /**
    * Get when the event happened.
    *
    * @return Milliseconds since the epoch.
    */
   public long getTime()
   {
      return mlTime;
   }

   @Override
   public String toString()
   {
      return mlTime + " " + ( mstrComponentVIID == null ? "" : mstrComponentVIID + " " ) + mstrMessage;
   }
}
