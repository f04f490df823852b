/*
 * Maps each way of posting to Facebook to the graph edge name stored for it. parse scans the
 * constants for an exact match and falls back to PHOTO, so an unknown or missing value posts a
 * photo.
 */
package se.obmevo.corbit.common;

/**
 * How an upload is posted through the Facebook graph api; the value is the graph edge posted to.
 */
public enum FacebookHandlingType
{
   /** Upload as a photo (the default). */
   PHOTO( "photos" ),

   /** Upload as a video. */
   VIDEO( "videos" ),

   /** Post as a message with a link to the feed. */
   FEED( "feed" );

   /**
    * Parses a stored value into its constant: an exact, case-sensitive match of {@link #getValue()}.
    * Null, empty or unknown text gives the default.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching constant, or {@link #PHOTO} if none matches; never <code>null</code>.
    */
   public static FacebookHandlingType parse( String strValue )
   {
      for ( FacebookHandlingType type : values() )
      {
         // The stored values are the plural edge names, so "photos" gives PHOTO, and "photo" gives
         // PHOTO only through the fallback; "video" without the s gives PHOTO, not VIDEO.
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return PHOTO;
   }

   /** The stored value. */
   private final String mstrValue;

   private FacebookHandlingType( String strValue )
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
