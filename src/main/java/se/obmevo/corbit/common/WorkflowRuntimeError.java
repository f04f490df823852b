package se.obmevo.corbit.common;

/**
 * Enumeration that can correspond to different workflow runtime errors.
 *
 */
public enum WorkflowRuntimeError
{

  /**
   * All error conditions
   */
  ALL("all"),

  /**
   * Conditions for suspension more than specified number of times.
   */
  AFTER_X_SUSPENSIONS("afterXSuspensions"),

  /**
   * Connection failed for an external system, for example a HTTP connection.
   */
  CONNECTION_FAILED("connectionFailed"),

  /**
   * Destination folder cannot be accessed, but still does exist.
   */
  DESTINATION_NOT_ACCESSIBLE("destinationNotAccessible"),

  /**
   * Destination folder does not exist during attempts to access it.
   */
  DESTINATION_NOT_FOUND("destinationNotFound"),

  /**
   * Unspecified first error of the workflow item.
   */
  FIRST_ERROR("firstError"),

  /**
   * Format of error or metadata adjustments.
   */
  FORMAT("format"),

  /**
   * HTTP 405 - Method Not Allowed
   */
  HTTP_405("http-405"),

  /**
   * Image size error, probably in validation and adjustments.
   */
  IMAGE_SIZE("imageSize"),

  /**
   * Item not ready in source.
   */
  ITEM_NOT_READY_IN_SOURCE("itemNotReadyInSource"),

  /**
   * Source folder cannot be accessed, but still does exist.
   */
  SOURCE_NOT_ACCESSIBLE("sourceNotAccessible"),

  /**
   * Source folder does not exist during attempts to access it.
   */
  SOURCE_NOT_FOUND("sourceNotFound"),

  /**
   * Timeout.
   */
  TIMEOUT("timeout"),

  /**
   * Unknown reason.
   */
  UNKNOWN_ERROR("unknown");

  /**
   * External ID, which differs from the constant name. For example, HTTP_405 has the ID
   * "http-405".
   */
  private String mstrID;

  private WorkflowRuntimeError(String strID)
  {
    mstrID = strID;
  }

  public String getID()
  {
    return mstrID;
  }

  /**
   * Matches the ID exactly and case-sensitively, not the constant name. parse("unknown") gives
   * UNKNOWN_ERROR, while parse("UNKNOWN_ERROR") gives null. A null argument throws
   * NullPointerException.
   */
  public static final WorkflowRuntimeError parse(String strID)
  {
    for (WorkflowRuntimeError err : WorkflowRuntimeError.values())
    {
      if (strID.equals(err.getID()))
      {
        return err;
      }
    }
    return null;
  }
}
