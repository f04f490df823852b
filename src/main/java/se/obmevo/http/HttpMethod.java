package se.obmevo.http;

/**
 * The HTTP verbs a client call may use.
 */
public enum HttpMethod
{
   GET( "GET" ),
   POST( "POST" ),
   PUT( "PUT" ),
   DELETE( "DELETE" ),
   ;

   private final String mstrValue;

   private HttpMethod( String strValue )
   {
      mstrValue = strValue;
   }

   /**
    * @return The verb as it is sent on the request line
    */
   public String getValue()
   {
      return mstrValue;
   }

   /**
    * Returns the method of a verb (case-insensitive), or GET for an unknown verb.
    * 
    * @param strValue The verb
    * @return The method
    */
   public static HttpMethod parse( String strValue )
   {
      for ( HttpMethod item : values() )
      {
         if ( item.getValue().equalsIgnoreCase( strValue ) )
         {
            return item;
         }
      }
      return GET;
   }
}
