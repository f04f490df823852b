/*
 * Holds three identifiers as model properties: VCID, VIID and class ID. The class ID reads as ""
 * when unset, while VCID and VIID read as null, so an unset value can be told apart from an empty
 * one. Every setter passes true as the third argument to setModelProperty.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.APropertyModel;

public class WorkflowComponentIDModel extends APropertyModel {
	private static final long serialVersionUID = 1L;
	private static final String P_CLASS_ID = "typeID";
	private static final String P_VCID = "vcid";
	private static final String P_VIID = "viid";

	public WorkflowComponentIDModel() {
		super();
	}

	/**
	 * Arguments come in the order VCID, VIID, class ID, which is not the order in which the
	 * setters are called.
	 */
	public WorkflowComponentIDModel(String strVCID, String strVIID, String strClassID) {
		this();
		setVIID(strVIID);
		setVCID(strVCID);
		setClassID(strClassID);
	}

	public String getClassID() {
		return getModelProperty(P_CLASS_ID, "");
	}

	public String getVCID() {
		return getModelProperty(P_VCID, null);
	}

	public String getVIID() {
		return getModelProperty(P_VIID, null);
	}

	public void setClassID(String str) {
		setModelProperty(P_CLASS_ID, str, true);
	}

	public void setVCID(String str) {
		setModelProperty(P_VCID, str, true);
	}

	public void setVIID(String str) {
		setModelProperty(P_VIID, str, true);
	}
}
