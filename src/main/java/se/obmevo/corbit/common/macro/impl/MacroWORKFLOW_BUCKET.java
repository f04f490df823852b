/*
 * Renders the workflow bucket item stored under the key in the first parameter. An item that is
 * already a macro result is copied straight into the output. Any other item has its toString
 * parsed as macro text and rendered with this macro's handler, meta and source context. With no
 * handler, no workflow or no item, nothing is added.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.bucket.IBucketItem;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.macro.MacroResultContainer;

/**
 * Parses a workflow bucket item.
 *
 */
public class MacroWORKFLOW_BUCKET extends ACorbitMacro {
private static final long serialVersionUID = 1L;

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "WORKFLOW_BUCKET";
	}

	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) throws ParseException {
		IBucketItem itemTmp = null;
		MacroResultContainer mrTmp = null;
		this.renderParameters();

		// A missing handler or workflow gives a null item rather than an exception.
		itemTmp =
			(this.getHandler() == null) || (this.getHandler().getWorkflow() == null) ?
				null :
				this.getHandler().getWorkflow().getWorkflowSetupModel().getWorkflowBucket(
					this.getRenderedParameter(0).toString()
				);

		if (itemTmp != null) {
			// Items that are already macro results are added as copies, without being parsed
			// again.
			if (itemTmp instanceof AMacroResult) {
				mr.addPart(
					((AMacroResult)itemTmp).copy()
				);

			} else {
				// Other items are treated as macro text, so any macros inside the stored value are
				// expanded against the same context.
				mrTmp = CorbitMacroUtil.renderMacro(
					CorbitMacroUtil.parseMacroText(itemTmp.toString()),
					this.getHandler(),
					this.getMeta(),
					this.getSourceFile(),
					this.getSourceFTP(),
					this.getSourceEmail()
				);

				mr.addParts(mrTmp.results());
			}
		}

		itemTmp = null;
		mrTmp = null;
	}

} /* End of class */
