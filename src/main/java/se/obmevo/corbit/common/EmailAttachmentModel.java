package se.obmevo.corbit.common;

import se.obmevo.core.APropertyModel;

/**
 * {@code EmailAttachmentModel} defines a model used to communicate information between client and server about
 * an e-mail attachment path.
 * 
 * <p>Property description is outlined below:
 * <pre>{@code path}             - Path of the current e-mail attachment.</pre>
 * <pre>{@code rename}           - Renamed name of the mail attachment.</pre>
 */
public class EmailAttachmentModel extends APropertyModel
{
   /**
    * Serial version UID.
    */
   private static final long serialVersionUID = 1L;
   
   /* Property to define the current attachment path. */
   public static final String P_PATH = "path";
   
   /* Property to define the current attachment name. */
   public static final String P_RENAME = "rename";


   public String getPath()
   {
      // Falls back to an empty string when no path is stored.
      return getModelProperty( P_PATH, "" );
   }

   public String getRename()
   {
      return getModelProperty( P_RENAME, "" );
   }

   public void setPath( String strPath )
   {
      setModelProperty( P_PATH, strPath, false );
   }

   public void setRename( String strRename )
   {
      setModelProperty( P_RENAME, strRename, false );
   }

   @Override
   public String toString()
   {
      // Only the path is shown; the rename value is left out, and an unset path gives the
      // empty-string fallback from getPath.
      return getPath();
   }
}
