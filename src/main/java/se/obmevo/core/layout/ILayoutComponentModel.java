package se.obmevo.core.layout;

/**
 * The model behind an input component of a layout.
 */
public interface ILayoutComponentModel
{
   /**
    * @return The reference UID of the input this component edits, never <code>null</code>.
    */
   public String getInputReferenceUID();
}
