package se.obmevo.core.layout;

/**
 * Model of an on/off toggle input.
 */
public class LayoutToggleSwitchModel implements ILayoutComponentModel
{
   private final String mstrInputReferenceUID;
   private boolean mfSelected;

   /**
    * @param strInputReferenceUID The reference UID of the input.
    * @param fSelected Whether the toggle is on.
    */
   public LayoutToggleSwitchModel( String strInputReferenceUID, boolean fSelected )
   {
      mstrInputReferenceUID = strInputReferenceUID == null ? "" : strInputReferenceUID;
      mfSelected = fSelected;
   }

   @Override
   public String getInputReferenceUID()
   {
      return mstrInputReferenceUID;
   }

   public boolean isSelected()
   {
      return mfSelected;
   }

   public void setSelected( boolean fSelected )
   {
      mfSelected = fSelected;
   }
}
