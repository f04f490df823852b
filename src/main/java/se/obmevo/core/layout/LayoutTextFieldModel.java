/*
 * Pairs an input's reference UID with its text, both fixed when the model is built. The text is
 * stored exactly as given, null included.
 */
package se.obmevo.core.layout;

/**
 * Model of a text field input.
 */
public class LayoutTextFieldModel extends ALayoutComponentModel
{
   private final String mstrText;

   /**
    * @param strInputReferenceUID The reference UID of the input.
    * @param strText The text.
    */
   public LayoutTextFieldModel( String strInputReferenceUID, String strText )
   {
      super( strInputReferenceUID );
      mstrText = strText;
   }

   public String getText()
   {
      return mstrText;
   }
}
