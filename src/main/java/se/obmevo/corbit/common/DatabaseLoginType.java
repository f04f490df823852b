/*
 * Maps each database login kind to the lowercase text stored for it. parse scans the two constants
 * for an exact match and falls back to REGULAR, so only the exact text "iwa" selects integrated
 * Windows authentication.
 */
package se.obmevo.corbit.common;

/**
 * How an action logs in to a database.
 */
public enum DatabaseLoginType
{
   /** User and password (the default). */
   REGULAR( "regular" ),

   /** Integrated Windows authentication, used when a Windows domain is set. */
   IWA( "iwa" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #REGULAR} if none matches; never <code>null</code>.
    */
   public static DatabaseLoginType parse( String strValue )
   {
      for ( DatabaseLoginType type : values() )
      {
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      // Anything other than "regular" or "iwa", e.g. "IWA", null or an empty string, gives a user
      // and password login.
      return REGULAR;
   }

   /** The stored value. */
   private final String mstrValue;

   private DatabaseLoginType( String strValue )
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
