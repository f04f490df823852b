package se.obmevo.core.layout;

/**
 * Model of a text area input.
 */
public class LayoutTextAreaModel implements ILayoutComponentModel
{
   private final String mstrInputReferenceUID;
   private String mstrText;

   /**
    * @param strInputReferenceUID The reference UID of the input.
    * @param strText The text.
    */
   public LayoutTextAreaModel( String strInputReferenceUID, String strText )
   {
      mstrInputReferenceUID = strInputReferenceUID == null ? "" : strInputReferenceUID;
      mstrText = strText;
   }

   @Override
   public String getInputReferenceUID()
   {
      return mstrInputReferenceUID;
   }

   public String getText()
   {
      return mstrText;
   }

   public void setText( String strText )
   {
      mstrText = strText;
   }
}
