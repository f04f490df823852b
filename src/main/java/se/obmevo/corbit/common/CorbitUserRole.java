/*
 * Ranks user roles from READ to ADMIN and maps each one to the lowercase text stored for it. parse
 * scans the constants in declaration order for an exact match and falls back to READ when nothing
 * matches.
 */
package se.obmevo.corbit.common;

/**
 * The role of a user of the server, from least to most rights.
 */
public enum CorbitUserRole
{
   /** May look at workflows and their state (the default). */
   READ( "read" ),

   /** May also edit and run workflows. */
   WRITE( "write" ),

   /** May also manage users and the server. */
   ADMIN( "admin" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #READ} if none matches; never <code>null</code>.
    */
   public static CorbitUserRole parse( String strValue )
   {
      for ( CorbitUserRole type : values() )
      {
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      // An unknown or missing stored role, e.g. "Admin" with a capital A, ends here, so it gives
      // READ rights and not ADMIN rights.
      return READ;
   }

   /** The stored value. */
   private final String mstrValue;

   private CorbitUserRole( String strValue )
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
