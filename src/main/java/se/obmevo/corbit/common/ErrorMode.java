package se.obmevo.corbit.common;

/**
 * {@code ErrorMode} defines the possible error behavior to use if an error occurs in a component which
 * yields the current component in an erroneous state. 
 */
public enum ErrorMode
{
   /** 
    * Defines that if an error occur, the component should attempt to continue on the current component,
    * i.e. no additional measures should be taken to the component
    * 
    * <p>May result in the component entering a loop-like state if the component topology is not 
    * properly set up.</p>
    */
   CONTINUE ("continue"), 
   
   /**
    * Defines that if an error occur within a component, the execution should be stopped entirely.
    * If any entities are created within the current component instance, these should be removed.
    */
   STOP ("stop"),
   
   /** 
    * Defines that if an error occur within a component, the component should be suspended and
    * no other component should execute the task instead.
    */
   SUSPEND ("suspend");
   
   
   /**
    * Method is used to parse a string value into a corresponding type. If no valid value is set,
    * {@link #SUSPEND} is returned instead.
    * 
    * @param strValue   String representing the value to parse
    * 
    * @return Data set with the specified value as a value, or {@link #SUSPEND}.
    */
   public static ErrorMode parse( String strValue )
   {
      for ( ErrorMode data : ErrorMode.values() )
      {
         // Matching is exact and case-sensitive; getValue() is never null, so a null strValue
         // simply fails to match.
         if ( data.getValue().equals( strValue ) )
         {
            return data;
         }
      }
      
      // Null, empty or unknown text, e.g. "Stop", all fall back to SUSPEND rather than STOP or
      // CONTINUE.
      return SUSPEND;
   }

   
   //////////// Data set members and methods

   /* Local data members */
   private String mstrValue;
   /**
    * Constructor setting the member value.
    */
  private ErrorMode( String strValue )
  {
     // This text is what parse matches against, so changing it changes which stored strings map to
     // each constant.
     mstrValue = strValue;
  }
  
  /**
   * Method is used to get the member value. 
   * @return String representing the member value
   */
  public String getValue()
  {
     return mstrValue;
  }
}
