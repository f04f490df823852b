/*
 * Parses a date from parameter 0 with the pattern in parameter 1 and shifts it by an integer
 * amount (parameter 3) of a unit (parameter 2). It then emits the date formatted with the pattern
 * in parameter 4. Any failure is rethrown as a ParseException that carries the cause.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultString;

public class MacroDATE_CHANGE extends ACorbitMacro {
	private static final long serialVersionUID = 1L;

	public String getMacroName() {
		return("DATE_CHANGE");
	}

	
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException {
		this.renderParameters();
		String strDate = this.getRenderedParameter(0).toString();
		String strFormat = this.getRenderedParameter(1).toString();
		String strUnit = this.getRenderedParameter(2).toString();
		String strAmount = this.getRenderedParameter(3).toString();
		String strResultFormat = this.getRenderedParameter(4).toString();

		SimpleDateFormat sdf = new SimpleDateFormat(strFormat.toString());
		Date date = null;
		// Unit names match exactly and case-sensitively. An unknown unit makes get return null,
		// the unboxing then throws, and the catch turns that into a ParseException.
		Map<String, Long> mapMultiplier = new HashMap<String, Long>();
		mapMultiplier.put("day", 1000L * 60 * 60 * 24);
		mapMultiplier.put("hour", 1000L * 60 * 60);
		mapMultiplier.put("minute", 1000L * 60);
		mapMultiplier.put("second", 1000L);

		try {
			date = sdf.parse(strDate.toString());
			// Unit 'hour' with amount '-2' subtracts 7,200,000 ms; negative amounts move the date
			// backwards.
			date = new Date(date.getTime() + mapMultiplier.get(strUnit.toString()) * Integer.parseInt(strAmount.toString()));
			// The same formatter is reused, switched to the output pattern only after the input
			// has been parsed.
			sdf.applyPattern(strResultFormat.toString());
			mr.addPart(new MacroResultString(sdf.format(date)));
		} catch (Exception e) {
			ParseException parseError = new ParseException("Unknown error in macro " + this.getMacroName(), -1);
			parseError.initCause(e);
			throw parseError;
		} finally {
			strDate = null;
			strFormat = null;
			strUnit = null;
			strAmount = null;
			strResultFormat = null;
			sdf = null;
			date = null;
			mapMultiplier = null;
		}
	}
}
