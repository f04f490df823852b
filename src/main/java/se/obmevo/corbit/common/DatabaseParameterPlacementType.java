/*
 * Maps each way of placing a parameter to the lowercase text stored for it. parse scans the
 * constants in declaration order for an exact match and falls back to NONE, so an unset or
 * unrecognised value never selects placement by index or by key.
 */
package se.obmevo.corbit.common;

/**
 * How a parameter is placed in a call; the values match <code>FTUtil.RECOGNITION_*</code>.
 */
public enum DatabaseParameterPlacementType
{
   /** Not set (the default). */
   NONE( "none" ),

   /** By its 1-based position. */
   INDEX( "index" ),

   /** By its name. */
   KEY( "key" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #NONE} if none matches; never <code>null</code>.
    */
   public static DatabaseParameterPlacementType parse( String strValue )
   {
      for ( DatabaseParameterPlacementType type : values() )
      {
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      // Reached for null, empty or unknown text, e.g. "Index" or "position", which all give NONE.
      return NONE;
   }

   /** The stored value. */
   private final String mstrValue;

   private DatabaseParameterPlacementType( String strValue )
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
