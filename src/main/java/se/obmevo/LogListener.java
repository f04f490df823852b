/*
 * Receives log messages: the two-argument default forwards with a null cause, so an implementation
 * only has to supply the three-argument method.
 */
package se.obmevo;

import java.util.logging.Level;

/**
 * Receives log messages (HTML text) at a java.util.logging level.
 */
public interface LogListener
{
   /**
    * Logs a message without a cause.
    *
    * @param level The level of the message.
    * @param strMessage The message (HTML).
    */
   public default void log( Level level, String strMessage )
   {
      log( level, strMessage, null );
   }

   /**
    * Logs a message and an optional cause.
    *
    * @param level The level of the message.
    * @param strMessage The message (HTML).
    * @param t The cause, or null.
    */
   public void log( Level level, String strMessage, Throwable t );
}
