/*
 * Maps each bucket kind to the lowercase text stored for it. parse turns stored text back into a
 * constant by scanning the constants in declaration order and falls back to OBJECT, so a missing
 * or misspelled value never fails.
 */
package se.obmevo.corbit.common;

/**
 * Which bucket an action writes to; the values are the ones the bucket macros name.
 */
public enum BucketType
{
   /** The handled item's own (strong) bucket (the default). */
   OBJECT( "object" ),

   /** The workflow's bucket, shared by all its items. */
   WORKFLOW( "workflow" ),

   /** The server's system bucket, shared by all workflows. */
   SYSTEM( "system" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #OBJECT} if none matches; never <code>null</code>.
    */
   public static BucketType parse( String strValue )
   {
      for ( BucketType type : values() )
      {
         // The stored value is the receiver of equals and the input is its argument, so a null
         // input never throws and simply matches nothing. "Object" in another case reaches OBJECT
         // only through the fallback.
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return OBJECT;
   }

   /** The stored value. */
   private final String mstrValue;

   private BucketType( String strValue )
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
