/*
 * Builds an RSA public key and encrypts text with it. The constructor tries the key file once and
 * keeps what it gets. setPublicKeySpec may later store a modulus and exponent, and getPublicKey
 * prefers that spec, building a new key from it on every call. encrypt is static and takes the key
 * as an argument, so it works with the key getPublicKey returns.
 */
package se.obmevo.core.rsa;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA encryption with a public key, used to send a login password encrypted to a server. The key
 * is either read from an X.509 key file (PEM or DER) when the object is created, or handed in later
 * as a modulus and exponent from the server, which then takes precedence.
 */
public class RSACryptoUtil
{
   // RSA with PKCS#1 v1.5 padding, the JDK's default for "RSA".
   private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

   /**
    * Stays null when no file was given, the file is missing or unreadable, or its content is not a
    * valid X.509 key.
    */
   private PublicKey mkeyPublicFile;
   /**
    * Null until setPublicKeySpec is called with a spec. While it is set, it overrides the file
    * key.
    */
   private RSAPublicKeySpec mspecPublic;

   /**
    * Reads the public key file. A missing or unreadable file leaves the key unset.
    *
    * @param filePrivateKey The private key file; not read, since only encryption is done here.
    * @param filePublicKey The X.509 public key file, or null.
    */
   public RSACryptoUtil( File filePrivateKey, File filePublicKey )
   {
      try
      {
         // readKeyFile returns null for a null or missing file, which leaves the file key unset
         // without any error.
         byte[] rgb = readKeyFile( filePublicKey );
         if ( rgb != null )
         {
            mkeyPublicFile = KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( rgb ) );
         }
      }
      catch ( IOException | NoSuchAlgorithmException | InvalidKeySpecException e )
      {
         // Errors are swallowed here. The missing key only shows later, when getPublicKey throws
         // "No RSA public key".
         mkeyPublicFile = null;
      }
   }

   /**
    * Encrypts a text (UTF-8) with an RSA public key.
    *
    * @param key The public key.
    * @param strPlain The text to encrypt.
    * @return The encrypted bytes.
    */
   public static byte[] encrypt( PublicKey key, String strPlain ) throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, IllegalBlockSizeException, BadPaddingException
   {
      // A new Cipher is made on every call, because Cipher instances keep state and are not safe
      // to share between threads.
      Cipher cipher = Cipher.getInstance( TRANSFORMATION );
      cipher.init( Cipher.ENCRYPT_MODE, key );
      // PKCS#1 v1.5 padding limits the plaintext to the key length in bytes minus 11. With a
      // 2048-bit key that is 256 - 11 = 245 bytes of UTF-8, and longer text throws
      // IllegalBlockSizeException.
      return cipher.doFinal( strPlain.getBytes( StandardCharsets.UTF_8 ) );
   }

   /**
    * @return The public key of the spec handed in, else the one read from the key file.
    * @throws IOException If there is no public key or the spec is not a valid RSA key.
    */
   public PublicKey getPublicKey() throws NoSuchAlgorithmException, IOException
   {
      // The field is read once into a local, so a concurrent setPublicKeySpec cannot change the
      // value between the null check and its use.
      RSAPublicKeySpec spec = mspecPublic;
      if ( spec != null )
      {
         try
         {
            return KeyFactory.getInstance( "RSA" ).generatePublic( spec );
         }
         catch ( InvalidKeySpecException e )
         {
            throw new IOException( "Invalid RSA public key", e );
         }
      }
      // With no spec set, the key falls back to the one read from the file.
      if ( mkeyPublicFile == null )
      {
         throw new IOException( "No RSA public key" );
      }
      return mkeyPublicFile;
   }

   /**
    * @param spec The modulus and exponent of the public key to use; null clears it.
    */
   public void setPublicKeySpec( RSAPublicKeySpec spec )
   {
      mspecPublic = spec;
   }

   // The DER bytes of a key file, PEM armour removed; null when there is no such file.
   private static byte[] readKeyFile( File file ) throws IOException
   {
      // isFile is false for a folder as well as for a missing path, so both count as no key file.
      if ( file == null || !file.isFile() )
      {
         return null;
      }
      byte[] rgb = Files.readAllBytes( file.toPath() );
      // The bytes are decoded as ASCII only to look for PEM armour. If there is none, the original
      // bytes are returned untouched.
      String strText = new String( rgb, StandardCharsets.US_ASCII );
      if ( strText.contains( "-----BEGIN" ) )
      {
         // The armour lines, such as "-----BEGIN PUBLIC KEY-----" and the matching END line, are
         // removed along with all whitespace and line breaks. What is left is the Base64 body.
         strText = strText.replaceAll( "-----[A-Z ]+-----", "" ).replaceAll( "\\s", "" );
         try
         {
            return java.util.Base64.getDecoder().decode( strText );
         }
         catch ( IllegalArgumentException e )
         {
            // Bad Base64 becomes an IOException, which the constructor catches, leaving the key
            // unset.
            throw new IOException( "Invalid PEM key file " + file, e );
         }
      }
      // With no armour, the file is taken to hold the DER bytes already.
      return rgb;
   }
}
