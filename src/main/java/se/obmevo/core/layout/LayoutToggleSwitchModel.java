/*
 * Pairs an input's reference UID with the on or off state of a toggle. Both are fixed when the
 * model is built and read back unchanged.
 */
package se.obmevo.core.layout;

/**
 * Model of an on/off toggle input.
 */
public class LayoutToggleSwitchModel extends ALayoutComponentModel
{
   private final boolean mfSelected;

   /**
    * @param strInputReferenceUID The reference UID of the input.
    * @param fSelected Whether the toggle is on.
    */
   public LayoutToggleSwitchModel( String strInputReferenceUID, boolean fSelected )
   {
      super( strInputReferenceUID );
      mfSelected = fSelected;
   }

   public boolean isSelected()
   {
      return mfSelected;
   }
}
