/*
 * Maps each stored procedure parameter direction to the lowercase text stored for it. parse scans
 * the constants in declaration order for an exact, case-sensitive match and falls back to NONE
 * when nothing matches, including on null.
 */
package se.obmevo.corbit.common;

/**
 * The direction of a stored procedure parameter; the values match <code>FTUtil.PARAMETER_*</code>.
 */
public enum DatabaseParameterType
{
   /** Not set (the default). */
   NONE( "none" ),

   /** Input only. */
   IN( "in" ),

   /** Output only. */
   OUT( "out" ),

   /** Input and output. */
   INOUT( "inout" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #NONE} if none matches; never <code>null</code>.
    */
   public static DatabaseParameterType parse( String strValue )
   {
      for ( DatabaseParameterType type : values() )
      {
         // Only the exact text matches, so "inout" gives INOUT while "in/out" or "INOUT" give
         // NONE.
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return NONE;
   }

   /** The stored value. */
   private final String mstrValue;

   private DatabaseParameterType( String strValue )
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
