/*
 * Names the transfer modes with their stored text. FTPConnection.setFileType applies ASCII or
 * BINARY as set and, for AUTO, decides per file from its extension.
 */
package se.obmevo.core.ftp;

/**
 * The transfer mode of an FTP connection.
 */
public enum FTPTransferType
{
   /** Chosen per file (the default). */
   AUTO( "auto" ),

   /** Text mode. */
   ASCII( "ascii" ),

   /** Binary mode. */
   BINARY( "binary" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #AUTO} if none matches; never <code>null</code>.
    */
   public static FTPTransferType parse( String strValue )
   {
      for ( FTPTransferType type : values() )
      {
         // Null or unknown text such as "Binary" matches no value and yields AUTO.
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return AUTO;
   }

   /** The stored value. */
   private final String mstrValue;

   private FTPTransferType( String strValue )
   {
      mstrValue = strValue;
   }

   /**
    * Get the value stored in the model properties.
    *
    * @return The value, never <code>null</code>.
    */
   public String getValue()
   {
      return mstrValue;
   }
}
