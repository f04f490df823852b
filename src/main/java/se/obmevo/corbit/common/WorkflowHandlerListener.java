package se.obmevo.corbit.common;

import java.io.Serializable;
import java.util.EventListener;

/**
 * Handles changes in status during handling of a model.
 * 
 */
public interface WorkflowHandlerListener extends EventListener, Serializable {

	/**
	 * Handles change in status during handling of a model.
	 *
	 * @param mod model being handled
	 * @param strClassID class ID
	 */
	void workflowHandlerStatusChanged(HandlingModel mod, String strClassID);

}
