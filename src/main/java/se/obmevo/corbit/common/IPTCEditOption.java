/*
 * Maps each IPTC edit option to the digit stored for it. parse scans the constants for an exact
 * text match of "0", "1" or "2" and falls back to REPLACE for anything else, including null.
 */
package se.obmevo.corbit.common;

/**
 * How an IPTC edit is applied to a field; the values are the legacy <code>addOption</code> numbers.
 */
public enum IPTCEditOption
{
   /** Replace the existing values (the default). */
   REPLACE( "0" ),

   /** Add the value to the existing ones (repeatable fields). */
   ADD( "1" ),

   /** Remove the field. */
   REMOVE( "2" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #REPLACE} if none matches; never <code>null</code>.
    */
   public static IPTCEditOption parse( String strValue )
   {
      for ( IPTCEditOption type : values() )
      {
         // The digits are compared as text, not as numbers, so "1" gives ADD while "01" or " 1"
         // give REPLACE.
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return REPLACE;
   }

   /** The stored value. */
   private final String mstrValue;

   private IPTCEditOption( String strValue )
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
