/*
 * Describes the edit cycle of a setup model. A caller takes createEditableCopy, changes the copy,
 * then calls mergeEdited on the original, which takes over the content while keeping its own UID.
 * getEditedValues and resetEditedValues track the changes between resets, and compare orders
 * models by the aspect that a compare ID names.
 */
package se.obmevo.core;

import java.util.Map;

/**
 * A setup model that can be compared by a compare ID, edited as a copy and merged back.
 *
 * @param <T> The type of the editable copy.
 */
public interface IComparableSetupModel<T>
{
   /**
    * Compares this model with another for the aspect named by the compare ID.
    *
    * @return A negative number, zero or a positive number.
    */
   public int compare( String strCompareID, IComparableSetupModel<?> mod );

   /**
    * @return A copy with the same settings but its own UID, to be edited and merged back.
    */
   public T createEditableCopy();

   /**
    * @return The values changed since the last reset, or <code>null</code> if not tracked.
    */
   public Map<String, Object> getEditedValues();

   public String getUID();

   /**
    * Takes over the content of the given model while this model keeps its UID.
    */
   public void mergeEdited( IComparableSetupModel<?> mod );

   /**
    * Forgets the tracked edited values.
    */
   public void resetEditedValues();
}
