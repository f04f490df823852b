/*
 * Macro ACTION_NAME emits the name of the handler's current workflow component when that component
 * is an action model, and an empty string otherwise.
 */
package se.obmevo.corbit.common.macro.impl;

import se.obmevo.corbit.common.IWorkflowActionModel;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

public class MacroACTION_NAME extends ACorbitMacro {

	private static final long serialVersionUID = 1L;

	public MacroACTION_NAME() {
		super();
	}

	public String getMacroName() {
		return "ACTION_NAME";
	}

	public boolean hasParameterVariant() {
		return false;
	}

	protected void renderMacroImpl(final MacroResultContainer mr) {
		// The checks short-circuit, so a missing handler, no current component, or a component
		// that is not an IWorkflowActionModel each yield an empty part rather than a
		// NullPointerException.
		mr.addPart(new MacroResultString(getHandler() != null && getHandler().getCurrentWorkflowComponent() != null && (getHandler().getCurrentWorkflowComponent() instanceof IWorkflowActionModel) ? getHandler()
				.getCurrentWorkflowComponent().getName() : ""));
	}
}
