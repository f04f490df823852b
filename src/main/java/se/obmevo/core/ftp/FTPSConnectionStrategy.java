/*
 * Names the ways an FTPS connection can be secured, each with its stored text.
 * FTPConnection.connectImpl uses isImplicit to choose an implicit client, and getSecurityProtocol
 * to set the AUTH protocol of an explicit one.
 */
package se.obmevo.core.ftp;

/**
 * How an FTPS connection is secured.
 */
public enum FTPSConnectionStrategy
{
   /** Implicit SSL: the connection is secured from the start (the default). */
   IMPLICIT_SSL( "implicitSSL" ),

   /** Explicit SSL: AUTH SSL on a plain connection. */
   EXPLICIT_SSL( "explicitSSL" ),

   /** Explicit TLS: AUTH TLS on a plain connection. */
   EXPLICIT_TLS( "explicitTLS" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #IMPLICIT_SSL} if none matches; never <code>null</code>.
    */
   public static FTPSConnectionStrategy parse( String strValue )
   {
      for ( FTPSConnectionStrategy type : values() )
      {
         // Null or unknown text matches nothing; "explicitssl" also gives IMPLICIT_SSL, because
         // case counts.
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return IMPLICIT_SSL;
   }

   /**
    * Tells whether the connection is secured from the start.
    *
    * @return <code>true</code> for implicit security.
    */
   public boolean isImplicit()
   {
      return this == IMPLICIT_SSL;
   }

   /**
    * Get the security protocol to ask for, "SSL" or "TLS".
    *
    * @return The protocol name.
    */
   public String getSecurityProtocol()
   {
      // IMPLICIT_SSL gives "SSL" as well, but connectImpl asks for the protocol only when building
      // an explicit client.
      return this == EXPLICIT_TLS ? "TLS" : "SSL";
   }

   /** The stored value. */
   private final String mstrValue;

   private FTPSConnectionStrategy( String strValue )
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
