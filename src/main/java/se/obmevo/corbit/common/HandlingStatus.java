/*
 * Maps each handling status to the camel-case text stored for it. parse scans the constants in
 * declaration order for an exact, case-sensitive match and falls back to QUEUED, so an unknown or
 * missing stored status reads as waiting.
 */
package se.obmevo.corbit.common;

/**
 * The status of one handled item on its way through a workflow.
 */
public enum HandlingStatus
{
   /** Waiting to be handled (the default). */
   QUEUED( "queued" ),

   /** Being handled by a component. */
   PROCESSING( "processing" ),

   /** Handled without error. */
   HANDLED_OK( "handledOk" ),

   /** Handled, with an error. */
   HANDLED_ERROR( "handledError" ),

   /** Passed over, e.g. by a filter or a removed source item. */
   IGNORED( "ignored" ),

   /** Held back after an error until it is resumed. */
   SUSPENDED( "suspended" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #QUEUED} if none matches; never <code>null</code>.
    */
   public static HandlingStatus parse( String strValue )
   {
      for ( HandlingStatus type : values() )
      {
         // The comparison is case-sensitive on the camel-case values, so "handledOk" gives
         // HANDLED_OK while "handledok" or "HANDLED_OK" give QUEUED.
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return QUEUED;
   }

   /** The stored value. */
   private final String mstrValue;

   private HandlingStatus( String strValue )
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
