/*
 * Maps each XMP edit option to the digit stored for it. parse scans the constants for an exact
 * text match of "0", "1" or "2" and falls back to REPLACE for anything else, including null or an
 * empty string.
 */
package se.obmevo.corbit.common;

/**
 * How an XMP edit is applied to a property; the values are the legacy <code>addOption</code> numbers (see <code>ActionXMPModel.EDIT_OPTION</code>).
 */
public enum XMPEditOption
{
   /** Replace the existing value (the default). */
   REPLACE( "0" ),

   /** Add the value to the existing ones (array properties). */
   ADD( "1" ),

   /** Remove the property. */
   REMOVE( "2" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #REPLACE} if none matches; never <code>null</code>.
    */
   public static XMPEditOption parse( String strValue )
   {
      for ( XMPEditOption type : values() )
      {
         // The digits are compared as text, so "2" gives REMOVE while "02" or "2 " give REPLACE.
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return REPLACE;
   }

   /** The stored value. */
   private final String mstrValue;

   private XMPEditOption( String strValue )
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
