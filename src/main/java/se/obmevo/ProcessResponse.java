/*
 * Holds the result of a finished external command. The constructor replaces null output and error
 * text with "", so callers can use the strings without a null check.
 */
package se.obmevo;

/**
 * The outcome of an external command: its exit code and the text it wrote to stdout and stderr.
 */
public class ProcessResponse
{
   private final int miProcessResult;
   private final String mstrOutput;
   private final String mstrError;

   /**
    * @param iProcessResult The exit code (-1 when the command could not be run to its end).
    * @param strOutput The stdout text, never null.
    * @param strError The stderr text, never null.
    */
   public ProcessResponse( int iProcessResult, String strOutput, String strError )
   {
      miProcessResult = iProcessResult;
      // Replaces null with "", which is what makes the "never null" promise hold for both getters.
      mstrOutput = strOutput == null ? "" : strOutput;
      mstrError = strError == null ? "" : strError;
   }

   public String getError()
   {
      return mstrError;
   }

   public String getOutput()
   {
      return mstrOutput;
   }

   public int getProcessResult()
   {
      return miProcessResult;
   }
}
