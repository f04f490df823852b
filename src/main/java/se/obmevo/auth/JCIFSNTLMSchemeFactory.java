/*
 * Connects Apache HttpClient's NTLMScheme to jcifs. HttpClient asks the engine for a type 1
 * message to open the handshake, then passes the server's Base64 type 2 challenge to get the type
 * 3 reply. Both messages are built by jcifs and returned as standard Base64 text.
 */
package se.obmevo.auth;

import java.io.IOException;
import java.util.Base64;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.protocol.HttpContext;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * Makes NTLM auth schemes for HttpClient whose NTLM messages are built by jcifs.
 */
public class JCIFSNTLMSchemeFactory implements AuthSchemeProvider
{
   @Override
   public AuthScheme create( HttpContext context )
   {
      // The context is not used. Each call returns a new scheme with its own engine, and the
      // engine keeps no state between messages.
      return new NTLMScheme( new JCIFSEngine() );
   }

   /**
    * NTLM engine that hands the type 1 and type 3 messages to jcifs.
    */
   static final class JCIFSEngine implements NTLMEngine
   {
      /**
       * Fixed negotiation flags sent in every type 1 message, whatever the domain or workstation.
       */
      private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56
            | NtlmFlags.NTLMSSP_NEGOTIATE_128 | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2
            | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN | NtlmFlags.NTLMSSP_REQUEST_TARGET;

      @Override
      public String generateType1Msg( String strDomain, String strWorkstation ) throws NTLMEngineException
      {
         Type1Message msg = new Type1Message( TYPE_1_FLAGS, strDomain, strWorkstation );
         return Base64.getEncoder().encodeToString( msg.toByteArray() );
      }

      @Override
      public String generateType3Msg( String strUser, String strPassword, String strDomain, String strWorkstation,
            String strChallenge ) throws NTLMEngineException
      {
         Type2Message msgType2;
         try
         {
            // The challenge arrives as Base64 text and is decoded to bytes before jcifs parses it
            // as a type 2 message.
            msgType2 = new Type2Message( Base64.getDecoder().decode( strChallenge ) );
         }
         catch ( IOException | IllegalArgumentException e )
         {
            // Both bad Base64 (IllegalArgumentException) and an unparsable message (IOException)
            // become NTLMEngineException, the only checked exception the interface allows.
            throw new NTLMEngineException( "Invalid NTLM type 2 message", e );
         }
         int iFlags = NtlmFlags.NTLMSSP_NEGOTIATE_OEM | NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE;
         // jcifs computes the response from the server's challenge in msgType2 and the
         // credentials, using the text encoding flags in iFlags.
         Type3Message msgType3 = new Type3Message( msgType2, strPassword, strDomain, strUser, strWorkstation, iFlags );
         return Base64.getEncoder().encodeToString( msgType3.toByteArray() );
      }
   }
}
