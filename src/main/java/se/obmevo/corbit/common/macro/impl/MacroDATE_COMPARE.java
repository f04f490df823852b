/*
 * Parses two dates, each with its own pattern (values in parameters 0 and 2, patterns in 1 and 3).
 * It emits their difference in whole seconds, the first minus the second.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroDATE_COMPARE extends ACorbitMacro {
	private static final long serialVersionUID = 1L;

	public String getMacroName() {
		return("DATE_COMPARE");
	}

	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException {
		Date date1 = null;
		Date date2 = null;
		SimpleDateFormat formatDate1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formatDate2 = new SimpleDateFormat("yyyy-MM-dd");

		this.renderParameters();

		formatDate1.applyPattern(this.getRenderedParameter(1).toString());
		formatDate2.applyPattern(this.getRenderedParameter(3).toString());

		// Text that does not fit its pattern makes SimpleDateFormat.parse throw ParseException
		// straight out of the macro.
		date1 = formatDate1.parse(this.getRenderedParameter(0).toString());
		date2 = formatDate2.parse(this.getRenderedParameter(2).toString());

		// Each time is truncated to seconds before subtracting, so a positive result means the
		// first date is later; dates one day apart give 86400.
		mr.addPart(AMacroResult.createStringToken(String.valueOf(date1.getTime() / 1000 - date2.getTime() / 1000)));

		date1 = null;
		date2 = null;
		formatDate1 = null;
		formatDate2 = null;
	}
}
