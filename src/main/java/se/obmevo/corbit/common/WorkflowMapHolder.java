package se.obmevo.corbit.common;

/**
 * Class that is used to hold information about workflow.
 */
public interface WorkflowMapHolder {

	/**
	 * @return workflow map model
	 */
	WorkflowMapModel getWorkflowMap();

	/**
	 * Sets workflow map model in holder object.
	 *
	 * @param mapWorkflow workflow map model
	 */
	void setWorkflowMap(WorkflowMapModel mapWorkflow);

}
