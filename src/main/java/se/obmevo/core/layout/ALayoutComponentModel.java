/*
 * Holds the one value every layout input model shares, the reference UID of the input it edits,
 * set once when the model is built.
 */
package se.obmevo.core.layout;

/**
 * Base of the layout input models: the reference UID of the input the component edits.
 */
public abstract class ALayoutComponentModel implements ILayoutComponentModel
{
   private final String mstrInputReferenceUID;

   /**
    * @param strInputReferenceUID The reference UID of the input.
    */
   protected ALayoutComponentModel( String strInputReferenceUID )
   {
      mstrInputReferenceUID = strInputReferenceUID;
   }

   @Override
   public String getInputReferenceUID()
   {
      return mstrInputReferenceUID;
   }
}
