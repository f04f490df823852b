package se.obmevo.cargo.system;

import java.io.Serializable;

/**
 * A job profile of the Cargo server, as sent in its system-data lists.
 */
public class Profile implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final int miID;
   private final String mstrName;

   /**
    * @param iID The profile-id
    * @param strName The profile name
    */
   public Profile( int iID, String strName )
   {
      miID = iID;
      mstrName = strName;
   }

   public int getID()
   {
      return miID;
   }

   public String getName()
   {
      return mstrName;
   }

   @Override
   public String toString()
   {
      return miID + ":" + mstrName;
   }
}
