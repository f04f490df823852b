/*
 * Turns bytes into standard padded Base64 text through the JDK encoder; for example, three bytes
 * give four characters.
 */
package se.obmevo.core;

/**
 * Base64 encoding of binary data (the standard alphabet, with padding).
 */
public final class Base64
{
   private Base64()
   {
   }

   /**
    * @param rgbData The bytes to encode.
    * @return The Base64 text of the bytes.
    */
   public static String encodeBytes( byte[] rgbData )
   {
      return java.util.Base64.getEncoder().encodeToString( rgbData );
   }
}
