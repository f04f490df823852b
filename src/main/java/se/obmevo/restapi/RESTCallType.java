/*
 * Names the four HTTP methods a REST call can use, each with the lower-case text that is stored
 * for it.
 */
package se.obmevo.restapi;

/**
 * The HTTP method of a REST call.
 */
public enum RESTCallType
{
   GET ("get"),
   POST ("post"),
   PUT ("put"),
   DELETE ("delete");


   /**
    * Parses a stored value; unknown or null text gives {@link #POST}.
    */
   public static RESTCallType parse( String strValue )
   {
      // The match is on the lower-case text and is case-sensitive, so both "GET" and "patch" give
      // POST.
      for ( RESTCallType type : values() )
      {
         if ( type.getValue().equals( strValue ) )
         {
            return type;
         }
      }
      return POST;
   }


   private String mstrValue;

   private RESTCallType( String strValue )
   {
      mstrValue = strValue;
   }

   public String getValue()
   {
      return mstrValue;
   }
}
