/*
 * Stores the four parts of a field change as string properties of the model, converting the action
 * to and from its enum through the JSON value.
 */
package se.obmevo.corbit.common.portfolio;

import se.obmevo.core.APropertyModel;

/**
 * One change of a field's values in an asset update: the action, the field name, and the existing
 * and new value texts (may hold macros; several values are separated by "|"). Item of
 * PortfolioTaskUpdateAssetModel.P_ASSET_CHANGE_LIST.
 */
public class PortfolioAssetChangeActionModel extends APropertyModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Property keys of the stored model; values saved under a key are no longer read if the key is
	 * renamed.
	 */
	private static final String P_ACTION = "action";
	private static final String P_EXISTING_VALUE = "existingValue";
	private static final String P_FIELD_NAME = "fieldName";
	private static final String P_NEW_VALUE = "newValue";


	/**
	 * Null when no (known) action is set; such a change is not sent.
	 */
	public PortfolioAssetChangeAction getAction() {
		// An unset action reads as "", which no constant has as its value, so it parses to null.
		return PortfolioAssetChangeAction.parse(getModelProperty(P_ACTION, ""));
	}

	public String getExistingValue() {
		return getModelProperty(P_EXISTING_VALUE, "");
	}

	public String getFieldName() {
		return getModelProperty(P_FIELD_NAME, "");
	}

	public String getNewValue() {
		return getModelProperty(P_NEW_VALUE, "");
	}

	public void setAction(PortfolioAssetChangeAction action) {
		// A null action stores null, which removes the property, so getAction returns null again;
		// every setter here passes false, so each call ends its own batch and fires at once.
		setModelProperty(P_ACTION, action == null ? null : action.getValue(), false);
	}

	public void setExistingValue(String strValue) {
		setModelProperty(P_EXISTING_VALUE, strValue, false);
	}

	public void setFieldName(String strFieldName) {
		setModelProperty(P_FIELD_NAME, strFieldName, false);
	}

	public void setNewValue(String strValue) {
		setModelProperty(P_NEW_VALUE, strValue, false);
	}
}
