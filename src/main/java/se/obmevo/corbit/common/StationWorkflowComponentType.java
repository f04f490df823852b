package se.obmevo.corbit.common;

/**
 * The kind of a station ("station" is the old word for workflow) component; the same kinds as
 * {@link WorkflowComponentCategoryType}.
 */
public enum StationWorkflowComponentType
{
   /** An action. */
   ACTION,

   /** An error handler. */
   ERROR,

   /** A filter. */
   FILTER,

   /** A source. */
   SOURCE,

   /** Not known. */
   UNDEFINED
}
