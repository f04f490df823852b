/*
 * Maps each kind of database call to the lowercase text stored for it. parse scans the constants
 * in declaration order for an exact, case-sensitive match and falls back to QUERY, so an empty or
 * null setting means a plain statement.
 */
package se.obmevo.corbit.common;

/**
 * The kind of database call an action makes.
 */
public enum DatabaseCallType
{
   /** A plain SQL statement (the default). */
   QUERY( "query" ),

   /** A stored function with a result. */
   FUNCTION( "function" ),

   /** A stored procedure with in/out parameters. */
   PROCEDURE( "procedure" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #QUERY} if none matches; never <code>null</code>.
    */
   public static DatabaseCallType parse( String strValue )
   {
      for ( DatabaseCallType type : values() )
      {
         // The input is the argument of equals, so null matches nothing and gives QUERY;
         // "Function" with a capital F also gives QUERY, not FUNCTION.
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return QUERY;
   }

   /** The stored value. */
   private final String mstrValue;

   private DatabaseCallType( String strValue )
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
