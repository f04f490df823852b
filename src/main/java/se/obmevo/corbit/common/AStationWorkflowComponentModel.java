/*
 * Base for station workflow components: each new instance stores a fresh random UUID as its
 * connector input UID, and subclasses report their workflow component type.
 */
package se.obmevo.corbit.common;

import java.util.UUID;

import se.obmevo.core.AVersionModel;

public abstract class AStationWorkflowComponentModel extends AVersionModel {
	public AStationWorkflowComponentModel() {
		setModelProperty(P_CONNECTOR_INPUT_UID, UUID.randomUUID().toString(), false);
	}

	public String getConnectorInputUID() {
		return getModelProperty(P_CONNECTOR_INPUT_UID, null);
	}

	public abstract StationWorkflowComponentType getWorkflowComponentType();

	private static final long serialVersionUID = 1L;

	private static final String P_CONNECTOR_INPUT_UID = "connector.input.UID";
}
