/*
 * Holds the settings of a wait action that compares two values, each with its own date format,
 * using a Comparison and a timeout. The constructor adds two extra outputs, so the workflow can
 * branch on whether the condition held. Setters store strings and getters parse them back.
 * setComparison only accepts values listed in COMPARISON_VALUES.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.Arrays;
import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.Comparison;
import se.obmevo.corbit.common.WorkflowConnectorBase;
import se.obmevo.corbit.common.WorkflowRuntimeError;

public class ActionWaitModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;



	public static final String P_VALUE1 = "value1";
	public static final String P_DATE_FORMAT1 = "dateFormat1";
	public static final String P_VALUE2 = "value2";
	public static final String P_DATE_FORMAT2 = "dateFormat2";
	public static final String P_COMPARISON = "comparison";
	public static final String P_TIMEOUT = "timeout";


	private static final int DEFAULT_TIMEOUT = -1;




	/**
	 * Both outputs are added on every construction, conditionOk first and then conditionNotOk.
	 */
	public ActionWaitModel() {
		getAdditionalOutputs().add( new WorkflowConnectorBase("conditionOk", "pass", "tooltip.waitConditionOk") );
		getAdditionalOutputs().add( new WorkflowConnectorBase("conditionNotOk", "no-pass", "tooltip.waitConditionNotOk") );
	}








	/********************** core ************************/


	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst) {
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}



	@Override
	public String getClassID() {
		return "system.action.wait";
	}


	public Comparison getComparison() {
		// An unset comparison is parsed from an empty string, so the result then depends on what
		// Comparison.parse returns for "".
		return Comparison.parse( getModelProperty(P_COMPARISON, "") );
	}

	public String getDateFormat1() {
		return getModelProperty(P_DATE_FORMAT1, "yyyy-MM-dd");
	}

	public String getDateFormat2() {
		return getModelProperty(P_DATE_FORMAT2, "yyyy-MM-dd");
	}

	public int getTimeout() {
		// The timeout is stored as text, and -1 is the default when it is unset. A stored value
		// that is not an integer makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(
				getModelProperty(P_TIMEOUT, String.valueOf(DEFAULT_TIMEOUT)));
	}


	public String getValue1() {
		return getModelProperty(P_VALUE1, "");
	}


	public String getValue2() {
		return getModelProperty(P_VALUE2, "");
	}


	public void setComparison(Comparison data) {
		// A null, or any Comparison missing from COMPARISON_VALUES, is ignored without error and
		// nothing is written. Because of this check, data.getValue() is never reached with a null.
		if (Arrays.asList(COMPARISON_VALUES).contains(data))
			setModelProperty(P_COMPARISON, data.getValue(), false);
	}

	public void setDateFormat1(String value) {
		setModelProperty(P_DATE_FORMAT1, value, false);
	}

	public void setDateFormat2(String value) {
		setModelProperty(P_DATE_FORMAT2, value, false);
	}

	public void setTimeout(int timeout) {
		setModelProperty(P_TIMEOUT, String.valueOf(timeout), false);
	}


	public void setValue1(String value) {
		setModelProperty(P_VALUE1, value, false);
	}


	public void setValue2(String value) {
		setModelProperty(P_VALUE2, value, false);
	}


	@Override
	public boolean willRemoveOriginalItem() {
		return false;
	}

	
	
	/**
	 * These are the eleven comparisons that setComparison accepts. A comparison must be listed
	 * here before it can be stored.
	 */
	public static final Comparison[] COMPARISON_VALUES =
			new Comparison[] {
				Comparison.LESS_THAN, Comparison.LESS_THAN_OR_EQUALS, Comparison.MORE_THAN, Comparison.MORE_THAN_OR_EQUALS,
				Comparison.DATE_LESS_THAN, Comparison.DATE_LESS_THAN_OR_EQUALS, Comparison.DATE_MORE_THAN, Comparison.DATE_MORE_THAN_OR_EQUALS,
				Comparison.EQUALS, Comparison.NOT_EQUALS, Comparison.HAS_VALUE };
}
