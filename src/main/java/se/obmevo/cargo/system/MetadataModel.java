package se.obmevo.cargo.system;

import java.io.Serializable;

/**
 * A metadata definition of the Cargo server, as sent in its system-data lists. Its id is the one
 * sent as {@code jobMetaID_<id>} or {@code fileMetaID_<id>}, depending on its scope.
 */
public class MetadataModel implements Serializable
{
   private static final long serialVersionUID = 1L;

   /** Scope of metadata set on jobs. */
   public static final String SCOPE_JOB = "job";
   /** Scope of metadata set on files. */
   public static final String SCOPE_FILE = "file";

   private final int miID;
   private final String mstrName;
   private final String mstrScope;

   /**
    * @param iID The metadata-id
    * @param strName The metadata name
    * @param strScope The scope, SCOPE_JOB or SCOPE_FILE
    */
   public MetadataModel( int iID, String strName, String strScope )
   {
      miID = iID;
      mstrName = strName;
      mstrScope = strScope;
   }

   public int getID()
   {
      return miID;
   }

   public String getName()
   {
      return mstrName;
   }

   public String getScope()
   {
      return mstrScope;
   }

   @Override
   public String toString()
   {
      return mstrScope + "." + miID + ":" + mstrName;
   }
}
