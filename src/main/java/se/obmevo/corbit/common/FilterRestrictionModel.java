/*
 * Extends a schedule part's restriction model with one extra model property, the invert flag. The
 * flag is stored as the text true or false and read back with false as the default.
 */
package se.obmevo.corbit.common;

/**
 * One restriction of a filter ({@link AWorkflowFilterModel#getRestrictions()}): a restriction ID
 * and its settings as XML, as a schedule part's "when" restriction, plus whether the restriction
 * is inverted.
 */
public class FilterRestrictionModel extends SchedulePartWhenRestrictionModel
{
   private static final long serialVersionUID = 1L;

   /** Property of the invert flag: "true" if an item passes when the restriction does not match. */
   public static final String P_INVERT = "invert";

   /**
    * Tells whether the restriction is inverted.
    *
    * @return <code>true</code> if inverted; the default is <code>false</code>.
    */
   public boolean isInvert()
   {
      // Only the exact text "true" counts as inverted. A missing property, "TRUE" or any other
      // text gives false.
      return "true".equals( getModelProperty( P_INVERT, "false" ) );
   }

   /**
    * Set whether the restriction is inverted.
    *
    * @param fInvert <code>true</code> to invert.
    */
   public void setInvert( boolean fInvert )
   {
      // Concatenating the boolean with an empty string writes "true" or "false", the text that
      // isInvert compares against.
      setModelProperty( P_INVERT, fInvert + "", false );
   }
}
