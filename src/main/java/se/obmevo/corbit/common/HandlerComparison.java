package se.obmevo.corbit.common;

/**
 * The result of comparing the item of a handler with another item, see
 * {@link HandlingModel#compareWorkflowObject}.
 */
public enum HandlerComparison
{
   /** Another item. */
   NOT_EQUAL,

   /** The same item with the same modification time. */
   EQUAL,

   /** The same item with another modification time. */
   MOD_TIME_DIFF,

   /** Both are weak references to the same item. */
   EQUAL_WEAK_REFERENCE,

   /** This handler holds a weak reference, the other a full item; the same item with the same modification time. */
   EQUAL_NOT_WEAK,

   /** This handler holds a weak reference, the other a full item; the same item with another modification time. */
   MOD_TIME_DIFF_NOT_WEAK
}
