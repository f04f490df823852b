package se.obmevo.corbit.common;

import java.util.List;

/**
 * Interface for action models.
 */
public interface IWorkflowActionModel extends IWComponentModel {


	/**
	 * Get the action source model.
	 * 
	 * @return The action source model or null if none.
	 */
	public WorkflowActionSourceModel getActionSource();

	/**
	 * Get Connector pass on UID.
	 */
	public String getConnectorPassonUID();

	/**
	 * Get the optional additional output.
	 * 
	 * @return The list with optional additional output that is added to the input that was handled.
	 */
	public List<WorkflowConnectorBase> getAdditionalOutputs();

	/**
	 * Get the indicator if the action will remove the original item.
	 * 
	 * @return <code>true</code> if the action removes its input, otherwise <code>false</code>.
	 */
	public boolean willRemoveOriginalItem();

	/**
	 * Set the action source.
	 * 
	 * @param source The action source to set.
	 */
	public void setActionSource( final WorkflowActionSourceModel source);

}
