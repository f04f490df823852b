/*
 * Adds a scope string to the id/name entry, so a metadata definition tells whether it belongs to
 * jobs or to files. The scope is stored exactly as given and is never checked against the two
 * constants.
 */
package se.obmevo.cargo.system;

/**
 * A metadata definition of the Cargo server, as sent in its system-data lists. Its id is the one
 * sent as {@code jobMetaID_<id>} or {@code fileMetaID_<id>}, depending on its scope.
 */
public class MetadataModel extends ASystemData
{
   private static final long serialVersionUID = 1L;

   /** Scope of metadata set on jobs. */
   public static final String SCOPE_JOB = "job";
   /** Scope of metadata set on files. */
   public static final String SCOPE_FILE = "file";

   private final String mstrScope;

   /**
    * @param iID The metadata-id
    * @param strName The metadata name
    * @param strScope The scope, SCOPE_JOB or SCOPE_FILE
    */
   public MetadataModel( int iID, String strName, String strScope )
   {
      super( iID, strName );
      mstrScope = strScope;
   }

   public String getScope()
   {
      return mstrScope;
   }

   @Override
   public String toString()
   {
      // Puts the scope in front of the parent's id:name text, e.g. scope job, id 12 and name Title
      // give job.12:Title.
      return mstrScope + "." + super.toString();
   }
}
