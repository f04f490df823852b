package se.obmevo.corbit.common;

/**
 * {@code ErrorOutputParser} is a definition class used by error output modules to parse and manipulate
 * the value of an error output variable.
 */
public class ErrorOutputParser
{
   /**
    * Serial version UID.
    */
   private static final long serialVersionUID = 1L; 
   
   
   //////////// Static class methods

   /**
    * Method is used to create a Unique ID with the given parameters. The returned value is a UID representing 
    * both the VIID of the original component and the error ID, separated by a '#' character.
    * 
    * @param strComponentVIID   String representing the VIID of the component
    * @param strErrorID         String representing the UID of the error
    * @return String representing the UID generated of the component VIID and the error
    */
   public static final String createUID( String strComponentVIID, String strErrorID )
   {
      // String.valueOf turns a null VIID into "null", and a null error id is appended as "null"
      // too; e.g. ("c1", "e7") gives "c1#e7".
      return new StringBuilder( String.valueOf( strComponentVIID ) ).append( "#" ).
            append( strErrorID ).toString();
   }
   
   
   /**
    * Method is used to return the component VIID of the specified UID. The UID is expected to be a UID 
    * constructed of a component UID and an error ID.
    * 
    * @see #createUID(String, String)
    * 
    * @param strUID String representing the UID to retrieve the component VIID of
    * @return String representing the component VIID of the specified UID, never null
    */
   public static String getComponentVIID( String strUID )
   {
      // Splits at the first '#', so the VIID must not contain '#': "a#b#e" yields VIID "a" and
      // error id "b#e". A null UID throws NullPointerException.
      int iIndex = strUID.indexOf( "#" );
      
      return  iIndex == -1 ? "" : strUID.substring( 0, iIndex );
   }
   
   
   /**
    * Method is used to return the error ID of the specified UID. The error ID is the string contained within 
    * the UID after the '#' character. If no '#' character is found, the specified UID is returned instead.
    * 
    * @see #createUID(String, String)
    * 
    * @param strUID String representing the UID to retrieve the error ID of
    * @return String representing the error ID of the specified UID
    */
   public static String getErrorID( String strUID )
   {
      int iIndex = strUID.indexOf( "#" );
      
      // Without '#' the whole UID is returned; "c1#" gives an empty error id.
      return  iIndex == -1 ? strUID : strUID.substring( strUID.indexOf( "#" ) + 1 );
   }
}
