/*
 * Holds an immutable id and name pair that the Cargo system-data entries extend. Both fields are
 * final and set once in the constructor, and toString joins them as id:name, e.g. id 7 with name
 * Done gives 7:Done.
 */
package se.obmevo.cargo.system;

import java.io.Serializable;

/**
 * An entry of the Cargo server's system-data lists: an id and a name.
 */
public abstract class ASystemData implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final int miID;
   private final String mstrName;

   /**
    * @param iID The id
    * @param strName The name
    */
   protected ASystemData( int iID, String strName )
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
