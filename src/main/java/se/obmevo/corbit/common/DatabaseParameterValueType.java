/*
 * Maps each parameter value type to the text stored for it. Most types are stored as lowercase
 * words, but DATE is stored as the java.sql.Types number 91. parse matches the stored text exactly
 * and falls back to NONE.
 */
package se.obmevo.corbit.common;

/**
 * The SQL type of a parameter value; the values are what <code>FTUtil.setParameter</code> and
 * <code>registerOutParameter</code> read (a number is a <code>java.sql.Types</code> code).
 */
public enum DatabaseParameterValueType
{
   /** Not set (the default). */
   NONE( "none" ),

   /** VARCHAR. */
   STRING( "string" ),

   /** INTEGER. */
   INT( "int" ),

   /** CHAR. */
   CHAR( "char" ),

   /** DATE ({@link java.sql.Types#DATE}), read with the parameter's date format. */
   DATE( "91" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #NONE} if none matches; never <code>null</code>.
    */
   public static DatabaseParameterValueType parse( String strValue )
   {
      for ( DatabaseParameterValueType type : values() )
      {
         // The match is against the stored text and not the constant name, so parse("91") gives
         // DATE while parse("date") or parse("DATE") give NONE.
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return NONE;
   }

   /** The stored value. */
   private final String mstrValue;

   private DatabaseParameterValueType( String strValue )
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
