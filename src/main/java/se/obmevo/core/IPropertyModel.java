package se.obmevo.core;

import java.util.logging.Level;

/**
 * A named model that can log about itself.
 */
public interface IPropertyModel
{
   /**
    * @return The name of the model, never <code>null</code>.
    */
   public String getName();

   /**
    * Logs a message made of the given parts; a {@link Throwable} part is logged as the cause.
    *
    * @param level The log level.
    * @param rgMessage The message parts.
    */
   public void log( Level level, Object... rgMessage );
}
