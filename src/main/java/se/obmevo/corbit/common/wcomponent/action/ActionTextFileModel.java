/*
 * Keeps the text content, encoding and append flag of a text-file action as model properties. The
 * read defaults are an empty string, UTF-8 and false. During property checks, values under legacy
 * keys are moved to the current keys through the typed setters, and the legacy keys are then
 * removed.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;

public class ActionTextFileModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;


	public static final String DEFAULT_FORMAT = "UTF-8";

	public static final String P_TEXT = "content";
	public static final String P_ENCODING = "encoding";
	public static final String P_APPEND = "append";

	@Override
	protected void checkModelPropertiesImpl() {
		// The base checks run first. Each legacy key is migrated only when its text is non-empty,
		// and then removed. Example: appendText="yes" becomes append "false", because only the
		// exact string "true" maps to true. As another example, ".format"="ISO-8859-1" becomes
		// encoding "ISO-8859-1".
		super.checkModelPropertiesImpl();

		String oldValue = null;

//		migrate legacy properties to the current keys
		oldValue = getModelProperty("appendText", "");
		if (oldValue.length() > 0) {
			setAppendText("true".equals(oldValue));

			removeModelProperty("appendText");
		}


		oldValue = getModelProperty(".format", "");
		if (oldValue.length() > 0) {
			setTextEncoding(oldValue);
			removeModelProperty(".format");
		}


		oldValue = getModelProperty(".text", "");
		if (oldValue.length() > 0) {
			setTextContent(oldValue);
			removeModelProperty(".text");
		}

		oldValue = null;
	}

	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst) {
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.DESTINATION_NOT_FOUND);
		lst.add(WorkflowRuntimeError.DESTINATION_NOT_ACCESSIBLE);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}


	@Override
	public String getClassID() {
		return "system.action.textFile";
	}


	public String getTextContent() {
		return getModelProperty(P_TEXT, "");
	}

	public String getTextEncoding() {
		return getModelProperty(P_ENCODING, DEFAULT_FORMAT);
	}

	public boolean isAppendText() {
		// Only the exact string "true" counts as true. Values such as "TRUE" or "1" read as false.
		return "true".equals( getModelProperty(P_APPEND, "false") );
	}

	public void setAppendText(boolean append) {
		setModelProperty(P_APPEND, append ? "true" : "false", false);
	}

	public void setTextContent(String value) {
		setModelProperty(P_TEXT, value, false);
	}

	public void setTextEncoding(String value) {
		setModelProperty(P_ENCODING, value, false);
	}


	@Override
	public boolean willRemoveOriginalItem() {
		return false;
	}

	
}
