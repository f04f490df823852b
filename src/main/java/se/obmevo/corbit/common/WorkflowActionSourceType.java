/*
 * Maps each source an action can work on to the camel-case text stored for it. parse scans the two
 * constants for an exact match and falls back to DEFAULT, so only the exact text "externalFile"
 * makes the action use an external path.
 */
package se.obmevo.corbit.common;

/**
 * Where an action takes the file it works on.
 */
public enum WorkflowActionSourceType
{
   /** The handled item itself (the default). */
   DEFAULT( "default" ),

   /** A file named by a path, which may hold macros. */
   EXTERNAL_FILE( "externalFile" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #DEFAULT} if none matches; never <code>null</code>.
    */
   public static WorkflowActionSourceType parse( String strValue )
   {
      for ( WorkflowActionSourceType type : values() )
      {
         // The input is the argument of equals, so null matches nothing. "externalfile" in
         // lowercase also misses and gives DEFAULT.
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return DEFAULT;
   }

   /** The stored value. */
   private final String mstrValue;

   private WorkflowActionSourceType( String strValue )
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
