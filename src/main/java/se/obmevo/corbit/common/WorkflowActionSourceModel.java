/*
 * Holds a workflow action's source type and external file path as model properties. The type is
 * stored as the enum's string value and parsed back, falling back to the DEFAULT value when unset.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.APropertyModel;

public class WorkflowActionSourceModel extends APropertyModel {

	private static final long serialVersionUID = 1L;
	public static final String P_SOURCE_TYPE= "sourceType";
	public static final String P_SOURCE_EXTERNAL_PATH= "sourceExternalPath";

	public String getExternalFilePath() {
		return getModelProperty(P_SOURCE_EXTERNAL_PATH, "");
	}
	public WorkflowActionSourceType getSourceType() {
		return WorkflowActionSourceType.parse(getModelProperty(P_SOURCE_TYPE, WorkflowActionSourceType.DEFAULT.getValue()));
	}
	public void setExternalFilePath(String str) {
		setModelProperty(P_SOURCE_EXTERNAL_PATH, str, false);
	}
	public void setSourceType(WorkflowActionSourceType type) {
		// Stores the string form of the type, which getSourceType parses back into the enum.
		setModelProperty(P_SOURCE_TYPE, type.getValue(), false);
	}

}
