/*
 * Holds one query term as three string properties, converting the operator through its JSON value
 * so that a missing or unknown operator reads as null.
 */
package se.obmevo.corbit.common.portfolio;

import se.obmevo.core.APropertyModel;

/**
 * One term of an asset query: an operator, a field name and a value text (may hold macros; several
 * values are separated by "|"). Item of PortfolioTaskAssetGeneralModel.P_ASSET_TERM_LIST.
 */
public class PortfolioAssetTermModel extends APropertyModel {

	private static final long serialVersionUID = 1L;

	private static final String P_FIELD_NAME = "fieldName";
	private static final String P_OPERATOR = "operator";
	private static final String P_TERM_VALUE = "termValue";


	public String getFieldName() {
		return getModelProperty(P_FIELD_NAME, "");
	}

	/**
	 * Null when no (known) operator is set; such a term is not sent.
	 */
	public PortfolioQueryOperator getOperator() {
		// An unset operator reads as "", which matches no operator; a stored "Contains" also
		// yields null, because matching is case-sensitive.
		return PortfolioQueryOperator.parse(getModelProperty(P_OPERATOR, ""));
	}

	public String getTermValue() {
		return getModelProperty(P_TERM_VALUE, "");
	}

	public void setFieldName(String strFieldName) {
		setModelProperty(P_FIELD_NAME, strFieldName, false);
	}

	public void setOperator(PortfolioQueryOperator operator) {
		// Null removes the property; passing false makes the change fire at once.
		setModelProperty(P_OPERATOR, operator == null ? null : operator.getValue(), false);
	}

	public void setTermValue(String strValue) {
		setModelProperty(P_TERM_VALUE, strValue, false);
	}
}
