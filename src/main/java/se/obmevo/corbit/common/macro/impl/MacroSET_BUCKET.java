/*
 * Stores a value in one of three bucket scopes and adds nothing to the result container. With
 * exactly three rendered parameters, the first picks the scope and the next two are key and value.
 * With any other count the scope stays "object", and parameters 0 and 1 are the key and value. The
 * scope "workflow" writes into the current workflow's setup model, "system" writes through the
 * system bucket manager, and every other scope sets a strong value on the handler.
 */
package se.obmevo.corbit.common.macro.impl;

import java.io.IOException;
import java.text.ParseException;

import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.util.FTUtil;

public class MacroSET_BUCKET extends ACorbitMacro {
private static final long serialVersionUID = 1L;
	
	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#getMacroName()
	 */
	@Override
	public String getMacroName() {
		return "SET_BUCKET";
	}
	
	/**
	 * @see se.obmevo.corbit.common.macro.ACorbitMacro#renderMacroImpl(MacroResultContainer)
	 */
	@Override
	protected void renderMacroImpl(
		MacroResultContainer mr
	) throws ParseException {
		// Parameters must be rendered before getRenderedParameter can read them.
		this.renderParameters();
		String strType = "object";
		String strKey = "";
		String strValue = "";
		
		if (this.getRenderedParameterSize() == 3) {
			strType = this.getRenderedParameter(0).toString();
			strKey = this.getRenderedParameter(1).toString();
			strValue = this.getRenderedParameter(2).toString();
		} else {
			strKey = this.getRenderedParameter(0).toString();
			strValue = this.getRenderedParameter(1).toString();
		}
		
		// With no handler or no current workflow, the workflow scope drops the value without any
		// error.
		if ("workflow".equals(strType)) {
			if (
				(this.getHandler() != null) && (this.getHandler().getWorkflow() != null)
			) {
				this.getHandler().getWorkflow().getWorkflowSetupModel().setWorkflowBucket(
					strKey,
					new BucketString(strValue)
				);
			}
		
		} else if ("system".equals(strType)) {
			try {
				FTUtil.getSystemBucketManager().setSystemBucket(strKey, strValue);
				
			} catch (IOException e) {
				// The IOException from the system bucket manager is kept as the cause, so the
				// caller sees only the ParseException that the macro API declares.
				ParseException eT = new ParseException(
					"Unknown error in macro " + this.getMacroName(),
					-1
				);
				eT.initCause(e);
				throw eT;
			}
		
		} else if (this.getHandler() != null) {
			this.getHandler().setStrongBucketValue(
				strKey,
				new BucketString(strValue)
			);
		}
	}
	
} /* End of class */
