/*
 * Names the two ways an SFTP connection can log in and ties each to the text kept in the model
 * properties. parse turns that text back into a constant and falls back to CLIENT.
 */
package se.obmevo.core.ftp;

/**
 * How an SFTP connection logs in.
 */
public enum SFTPAuthType
{
   /** User and password (the default). */
   CLIENT( "client" ),

   /** A private key file. */
   PUBLIC_KEY( "publicKey" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #CLIENT} if none matches; never <code>null</code>.
    */
   public static SFTPAuthType parse( String strValue )
   {
      for ( SFTPAuthType type : values() )
      {
         // equals is called on the constant's own value, so a null strValue fails every match
         // instead of throwing, and ends at the CLIENT default below.
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return CLIENT;
   }

   /** The stored value. */
   private final String mstrValue;

   private SFTPAuthType( String strValue )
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
