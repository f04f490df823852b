/*
 * Adds exactly one part: the name of the handler's current workflow, or an empty string when there
 * is no workflow. The macro takes no parameters. A handler must be set, since only a missing
 * workflow is checked.
 */
package se.obmevo.corbit.common.macro.impl;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

/**
 * Renders the name of the current workflow.
 *
 */
public class MacroWORKFLOW_NAME extends ACorbitMacro {
private static final long serialVersionUID = 1L;

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "WORKFLOW_NAME";
	}
	
	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#hasParameterVariant()
	 */
	@Override
	public boolean hasParameterVariant() {
		// Returning false marks the macro as parameterless, so no parameters are rendered.
		return false;
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) {
		mr.addPart(
			new MacroResultString(
				this.getHandler().getWorkflow() == null ?
					"" :
					this.getHandler().getWorkflow().getName()
			)
		);
	}

} /* End of class */
