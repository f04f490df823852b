/*
 * Splits the CSV text in parameter 0 into columns and renders the last parameter once per column,
 * joining all the results. Before each pass the 1-based column number and cell value go into a
 * shared map under system.separator keys, where the body can read them. The map is the handler's
 * weak bucket, else the meta map, else a throwaway HashMap. Earlier values of those keys are saved
 * first and put back afterwards, so an enclosing iteration sees its own values again.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.util.StringUtil;

public class MacroCSV_PARSE_COLS extends ACorbitMacro {
	private static final long serialVersionUID = 1L;

	public String getMacroName() {
		return("CSV_PARSE_COLS");
	}

	
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException {
		int iCol = 0;
		int iColM = 0;
		Map<String, Object> map = null;

		this.renderParameter(0);
		String strIterationText = this.getRenderedParameter(0).toString();
		map = (this.getHandler() != null) ? this.getHandler().getWeakBucket() : (this.getMeta() != null) ? this.getMeta() : new HashMap<String, Object>();
		// A null saved value means the key is removed at the end, rather than set back.
		Object strCurColnum = (map.containsKey("system.separator.colnum")) ? map.get("system.separator.colnum") : null;
		Object strCurValue = (map.containsKey("system.separator.value")) ? map.get("system.separator.value") : null;
		List<String> lstIteration = StringUtil.separateCSV(strIterationText);

		// iCol runs from 1 to the cell count, so 'a,b' gives the passes (1, a) and (2, b); a
		// zero-length list renders nothing.
		for (iCol = 1, iColM = lstIteration.size(); iCol <= iColM; iCol++) {
			map.put("system.separator.colnum", String.valueOf(iCol));
			map.put("system.separator.value", lstIteration.get(iCol-1));
			// The body is re-rendered on every pass so it picks up the values just put in the map;
			// from a fresh copy, as a rendered macro keeps its first result.
			this.getParameters().set(this.getParameterSize()-1, this.getParameter(this.getParameterSize()-1).copy());
			this.renderParameter(this.getParameterSize()-1);
			mr.addParts(this.getRenderedParameter(this.getRenderedParameterSize()-1).results());
		}

		if (strCurColnum == null)
			map.remove("system.separator.colnum");
		else
			map.put("system.separator.colnum", strCurColnum);
		if (strCurValue == null)
			map.remove("system.separator.value");
		else
			map.put("system.separator.value", strCurValue);
			
			
		strIterationText = null;
		lstIteration = null;
		map = null;
		strCurColnum = null;
		strCurValue = null;
	}
}
