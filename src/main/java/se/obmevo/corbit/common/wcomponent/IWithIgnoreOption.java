package se.obmevo.corbit.common.wcomponent;

/**
 * Interface for marking that an active Corbit workflow component offers an option to ignore
 * some process that can otherwise have a possibility of failing (and in doing so, usually fail a
 * parent transition as well). An example of this is a 'copy' action that can fail if the destination
 * path already has a file with the same filename. Instead of failing it might be desired that the
 * copy component can just continue on with the next step instead.
 */
public interface IWithIgnoreOption {
  /**
   * Should an item be considered a valid item for a subsequent routing/transition if the current
   * process fails, which in turn would set it in the error state (and hence, not be considered
   * valid) unless this option is on.
   */
  public boolean isIgnoreIfSame();
}
