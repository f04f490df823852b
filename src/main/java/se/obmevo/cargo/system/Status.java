/*
 * Names a file or job status as a plain id/name entry; it adds no state or behaviour to the shared
 * base.
 */
package se.obmevo.cargo.system;

/**
 * A file or job status of the Cargo server, as sent in its system-data lists.
 */
public class Status extends ASystemData
{
   private static final long serialVersionUID = 1L;

   /**
    * @param iID The status-id
    * @param strName The status name
    */
   public Status( int iID, String strName )
   {
      super( iID, strName );
   }
}
