/*
 * Minimal workflow component model reporting no configuration notes, no errors, no input
 * connector, no outputs and an undefined category, with its class ID read from the "classID"
 * property, defaulting to "unknown".
 */
package se.obmevo.corbit.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SimpleWorkflowComponentModel extends AWComponentModel {
	private static final long serialVersionUID = 1L;

	@Override
	public List<IStationComponentConfigurationNote> checkConfiguration(Map<String, String> mapProp) {
		return null;
	}

	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst) {
		// no errors to create
	}

	@Override
	public WorkflowComponentCategoryType getCategory() {
		return WorkflowComponentCategoryType.UNDEFINED;
	}

	@Override
	public String getClassID() {
		return getModelProperty("classID", "unknown");
	}
	
	@Override
	public String getConnectorInputUID() {
		return null;
	}

	@Override
	public List<String> getConnectorOutputUIDs() {
		return new ArrayList<>();
	}

	/**
	 * Changes to "classID" skip the inherited property-change handling; every other key passes
	 * through.
	 */
	@Override
	protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates) {
		if ("classID".equals(strKey)) return;
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
	}
}
