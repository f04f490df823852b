/*
 * Stand-in for org.blinkenlights.jid3.ID3Exception of JID3 (served by no registry). Only the members the
 * project calls.
 */
package org.blinkenlights.jid3;

/**
 * A failure to read the ID3 tags of a file.
 */
public class ID3Exception extends Exception
{
   private static final long serialVersionUID = 1L;

   public ID3Exception( String strMessage, Throwable t )
   {
      super( strMessage, t );
   }
}
