/*
 * Configuration model for a PDF split action with no properties of its own. It declares only the
 * generic runtime error entries, a constant class ID and that the original item is kept.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

public class ActionPDFSplitModel extends AWorkflowActionModel
{
    /** Serial ID */
    private static final long serialVersionUID = 1L;



    /**
     * @see se.obmevo.corbit.common.AWorkflowActionModel#createPossibleErrors(java.util.List)
     */
    @Override
    public void createPossibleErrors(final List<WorkflowRuntimeError> lst)
    {
        // Only generic entries are listed; unlike the move and image models there are no
        // destination errors.
        lst.add(WorkflowRuntimeError.ALL);
        lst.add(WorkflowRuntimeError.FIRST_ERROR);
        lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
        lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
    }

    /**
     * @see se.obmevo.corbit.common.AWorkflowActionModel#getClassID()
     */
    @Override
    public String getClassID()
    {
        return "system.action.pdfSplit";
    }

    /**
     * @see se.obmevo.corbit.common.AWorkflowActionModel#willRemoveOriginalItem()
     */
    @Override
    public boolean willRemoveOriginalItem()
    {
        return false;
    }

}
