package se.obmevo.corbit.common.macro;

import java.util.logging.Level;

/**
 * This is the macro list streamer class that is used for iterating a token list and processing each token of it. The
 * iteration is handled by the macro result, this means that internal information is handled there, too. Input here is
 * the token itself and the iteration result
 */
public abstract class MacroListStreamer {
  /** Synchronization identifier <code>serialVersionUID</code> */
  private static final long serialVersionUID = 1L;
  /**
   * Returns the streamer state 
   * @return Returns <code>TRUE</code> if the iterator is active and should continue, otherwise <code>FALSE</code>
   */
  public abstract boolean isActive();
  /**
   * Handles a single token
   * @param iIndex Index of the token
   * @param mrResult Token to process
   * @return Returns <code>TRUE</code> if the iterator should continue, otherwise <code>FALSE</code> for a cancel 
   *         request
   */
  public abstract boolean iterate(int iIndex, AMacroResult mrResult);
  /**
   * Logs a message without an attached exception
   */
  public void log(Level level, String strMessage) {
    // The message is passed on with a null throwable, so subclasses implement only the
    // three-argument variant.
    log(level, strMessage, null);
  }
  /**
   * Logs a message with an optional attached exception
   */
  public abstract void log(Level level, String strMessage, Throwable thr);
}
