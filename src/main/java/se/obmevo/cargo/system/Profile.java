/*
 * Names a job profile as a plain id/name entry; it adds no state or behaviour to the shared base.
 */
package se.obmevo.cargo.system;

/**
 * A job profile of the Cargo server, as sent in its system-data lists.
 */
public class Profile extends ASystemData
{
   private static final long serialVersionUID = 1L;

   /**
    * @param iID The profile-id
    * @param strName The profile name
    */
   public Profile( int iID, String strName )
   {
      super( iID, strName );
   }
}
