/*
 * Tells how an Oracle database on a server is addressed, by SID or by service name. Each constant
 * is tied to a stored text, and parse maps that text back and falls back to SID.
 */
package se.obmevo.database;

/**
 * How the database on a server is named: by SID or by service name (Oracle).
 */
public enum DatabaseDestinationType
{
   /** By system identifier (the default). */
   SID( "sid" ),

   /** By service name. */
   SERVICE_NAME( "serviceName" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #SID} if none matches; never <code>null</code>.
    */
   public static DatabaseDestinationType parse( String strValue )
   {
      for ( DatabaseDestinationType type : values() )
      {
         // The match is exact and case-sensitive, so "servicename" or "SID" are not recognised and
         // end at the SID default. A null strValue fails equals instead of throwing.
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return SID;
   }

   /** The stored value. */
   private final String mstrValue;

   private DatabaseDestinationType( String strValue )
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
