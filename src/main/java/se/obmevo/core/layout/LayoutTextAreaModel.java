/*
 * Adds nothing to the text field model. The separate type lets a multi-line text area be told
 * apart, while the parent keeps the UID and the text.
 */
package se.obmevo.core.layout;

/**
 * Model of a text area input: a text field of several lines.
 */
public class LayoutTextAreaModel extends LayoutTextFieldModel
{
   /**
    * @param strInputReferenceUID The reference UID of the input.
    * @param strText The text.
    */
   public LayoutTextAreaModel( String strInputReferenceUID, String strText )
   {
      super( strInputReferenceUID, strText );
   }
}
