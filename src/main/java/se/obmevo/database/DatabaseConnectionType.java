/*
 * Lists the kinds of database server a connection can target, each tied to a lower-case text kept
 * in the model properties. parse maps that text back to its constant and returns NONE for anything
 * that matches no value.
 */
package se.obmevo.database;

/**
 * The kind of database server a connection goes to.
 */
public enum DatabaseConnectionType
{
   /** Not set (the default). */
   NONE( "none" ),

   /** Microsoft SQL Server. */
   MSSQL( "mssql" ),

   /** MySQL or MariaDB. */
   MYSQL( "mysql" ),

   /** Oracle. */
   ORACLE( "oracle" ),

   /** PostgreSQL. */
   POSTGRESQL( "postgresql" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #NONE} if none matches; never <code>null</code>.
    */
   public static DatabaseConnectionType parse( String strValue )
   {
      // The constants are tried in declaration order. Their values are all different, so at most
      // one can match.
      for ( DatabaseConnectionType type : values() )
      {
         // equals is called on the constant's own value, so a null strValue fails every match
         // instead of throwing, and ends at the NONE default.
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return NONE;
   }

   /** The stored value. */
   private final String mstrValue;

   private DatabaseConnectionType( String strValue )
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
