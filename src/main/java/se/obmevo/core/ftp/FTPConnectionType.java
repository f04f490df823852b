/*
 * Names the protocols a connection can use and maps each to the text kept in stored settings;
 * parse turns that text back into a constant and falls back to FTP.
 */
package se.obmevo.core.ftp;

/**
 * The protocol of a file transfer connection.
 */
public enum FTPConnectionType
{
   /** Plain FTP (the default). */
   FTP( "ftp" ),

   /** FTP over SSL/TLS. */
   FTPS( "ftps" ),

   /** SSH file transfer. */
   SFTP( "sftp" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #FTP} if none matches; never <code>null</code>.
    */
   public static FTPConnectionType parse( String strValue )
   {
      for ( FTPConnectionType type : values() )
      {
         // equals is called on the constant's own value, so a null argument just matches nothing;
         // null and "FTPS" both give FTP.
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return FTP;
   }

   /** The stored value. */
   private final String mstrValue;

   private FTPConnectionType( String strValue )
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
