/*
 * Names the four protocols for fetching mail, each with its JavaMail store name and usual port,
 * and turns a stored name back into a protocol.
 */
package se.obmevo.mail;

/**
 * The protocol to fetch email with. The value is the JavaMail store protocol name.
 */
public enum EmailProtocol
{
   /** IMAP (the default). */
   IMAP( "imap", 143 ),

   /** IMAP over SSL. */
   IMAP_SSL( "imaps", 993 ),

   /** POP3. */
   POP( "pop3", 110 ),

   /** POP3 over SSL. */
   POP_SSL( "pop3s", 995 );

   /**
    * Get the protocol with the given value: an exact, case-sensitive match.
    *
    * @param strValue The stored value, may be <code>null</code>.
    * @return The matching protocol, or {@link #IMAP} if none matches; never <code>null</code>.
    */
   public static EmailProtocol getProtocol( String strValue )
   {
      // The match on the store name is case-sensitive: "pop3s" gives POP_SSL, but "POP3", "pop" or
      // null give IMAP. A bad stored value therefore silently means IMAP.
      for ( EmailProtocol protocol : values() )
      {
         if ( protocol.getValue().equals( strValue ) )
         {
            return protocol;
         }
      }
      return IMAP;
   }

   /* Local data members */
   private final String mstrValue;
   /**
    * The well-known port: 143 and 110 for IMAP and POP3, and 993 and 995 for their SSL forms.
    */
   private final int miDefaultPort;

   private EmailProtocol( String strValue, int iDefaultPort )
   {
      mstrValue = strValue;
      miDefaultPort = iDefaultPort;
   }

   /**
    * Get the port the protocol uses when none is set.
    *
    * @return The port.
    */
   public int getDefaultPort()
   {
      return miDefaultPort;
   }

   /**
    * Get the value stored in the model properties, the JavaMail store protocol name.
    *
    * @return The value.
    */
   public String getValue()
   {
      return mstrValue;
   }
}
