/*
 * Iterates over the rows of CSV text, rendering the last parameter once per row and joining the
 * results. Every row publishes its 1-based number, its raw text and each cell as
 * rowvaluebycolumn.N. With a header row, the first row's cells become header.N and each data row's
 * cells also rowvaluebyheader.<header>. All keys live in the handler's weak bucket, else the meta
 * map, else a throwaway HashMap. Values held before are saved and then restored, or removed if
 * they were absent: per-column keys after each row, header and row keys after the loop.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.util.StringUtil;

public class MacroCSV_PARSE_ROWS extends ACorbitMacro {
	private static final long serialVersionUID = 1L;

	public String getMacroName() {
		return("CSV_PARSE_ROWS");
	}

	
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException {
		int iRow = 0;
		int iRowM = 0;
		int	iCol = 0;
		int iColM = 0;
		int iP = 0;
		int iPM = 0;
		boolean fHeaderRow = false;
		List<String> lstRows = null;
		Map<String, Object> map = null;
		List<String> lstIteration = null;
		List<Object> lstCurrentColValueCol = new ArrayList<Object>();
		List<Object> lstCurrentColValueHeader = new ArrayList<Object>();
		Object strCurRownum = null;
		Object strCurValue = null;
		List<Object> lstCurrentHeader = new ArrayList<Object>();

		// Every parameter except the body is rendered up front; the body is rendered again for
		// each row below.
		for (iP = 0, iPM = this.getParameterSize()-1; iP < iPM; iP++) {
			this.renderParameter(iP);
		}
		// With exactly two parameters (text, body) a header row is assumed; with more, parameter 0
		// must be 'true' in any case to enable it. The CSV text is always the second-last
		// parameter.
		fHeaderRow = (this.getParameterSize() == 2 || "true".equalsIgnoreCase(this.getRenderedParameter(0).toString())) ? true : false;
		String strIterationText = this.getRenderedParameter(this.getParameterSize()-2).toString();
		lstRows = StringUtil.separateCSVRows(strIterationText);
		map = (this.getHandler() != null) ? this.getHandler().getWeakBucket() : (this.getMeta() != null) ? this.getMeta() : new HashMap<String, Object>();
		strCurRownum = (map.containsKey("system.separator.rownum")) ? map.get("system.separator.rownum") : null;
		strCurValue = (map.containsKey("system.separator.value")) ? map.get("system.separator.value") : null;
		// Header cells are stored per 1-based column, after any earlier value is saved for
		// restoring at the end.
		if (fHeaderRow && lstRows.size() > 0) {
			lstIteration = StringUtil.separateCSV(lstRows.get(0));
			for (iCol = 1, iColM = lstIteration.size(); iCol <= iColM; iCol++) {
				lstCurrentHeader.add((map.containsKey("system.separator.header."+String.valueOf(iCol))) ? map.get("system.separator.header."+String.valueOf(iCol)) : null);
				map.put("system.separator.header."+String.valueOf(iCol), lstIteration.get(iCol-1));
			}
		}


		// A header lowers the count by one, and the row index then skips row 0. With a header, 3
		// rows give iRow 1..2 reading lstRows[1] and lstRows[2]; without one, iRow 1..3 read
		// lstRows[0..2].
		for (iRow = 1, iRowM = lstRows.size()-((fHeaderRow) ? 1 : 0); iRow <= iRowM; iRow++) {
			map.put("system.separator.rownum", String.valueOf(iRow));
			map.put("system.separator.value", lstRows.get(iRow-((fHeaderRow) ? 0 : 1)));
			lstIteration = StringUtil.separateCSV(lstRows.get(iRow-((fHeaderRow) ? 0 : 1)));
			// The per-row save lists are emptied so that index iCol-1 matches this row's columns.
			lstCurrentColValueCol.clear();
			lstCurrentColValueHeader.clear();

			for (iCol = 1, iColM = lstIteration.size(); iCol <= iColM; iCol++) {
				lstCurrentColValueCol.add((map.containsKey("system.separator.rowvaluebycolumn."+String.valueOf(iCol))) ? map.get("system.separator.rowvaluebycolumn."+String.valueOf(iCol)) : null);
				map.put("system.separator.rowvaluebycolumn."+String.valueOf(iCol), lstIteration.get(iCol-1));

				if (fHeaderRow) {
					// The key is built from the header text stored in the map for the same column
					// number.
					lstCurrentColValueHeader.add((map.containsKey("system.separator.rowvaluebyheader."+map.get("system.separator.header."+String.valueOf(iCol)))) ? map.get("system.separator.rowvaluebyheader."+map.get("system.separator.header."+String.valueOf(iCol))) : null);
					map.put("system.separator.rowvaluebyheader."+map.get("system.separator.header."+String.valueOf(iCol)), lstIteration.get(iCol-1));
				}
			}

			// A fresh copy each row, as a rendered macro keeps its first result.
			this.getParameters().set(this.getParameterSize()-1, this.getParameter(this.getParameterSize()-1).copy());
			this.renderParameter(this.getParameterSize()-1);
			mr.addParts(this.getRenderedParameter(this.getRenderedParameterSize()-1).results());

			// Per-column keys are restored right after each row is rendered, so cells of a longer
			// row are not left for a shorter row that follows.
			for (iCol = 1, iColM = lstIteration.size(); iCol <= iColM; iCol++) {
				if (lstCurrentColValueCol.get(iCol-1) == null)
					map.remove("system.separator.rowvaluebycolumn."+String.valueOf(iCol));
				else
					map.put("system.separator.rowvaluebycolumn."+String.valueOf(iCol), lstCurrentColValueCol.get(iCol-1));

				if (fHeaderRow) {
					if (lstCurrentColValueHeader.get(iCol-1) == null)
						map.remove("system.separator.rowvaluebyheader."+map.get("system.separator.header."+String.valueOf(iCol)));
					else
						map.put("system.separator.rowvaluebyheader."+map.get("system.separator.header."+String.valueOf(iCol)), lstCurrentColValueHeader.get(iCol-1));
				}
			}
		}

		// The header restore covers the header row's column count, whose saved values are in
		// lstCurrentHeader.
		if (fHeaderRow) {
			for (iCol = 1, iColM = lstCurrentHeader.size(); iCol <= iColM; iCol++) {
				if (lstCurrentHeader.get(iCol-1) == null)
					map.remove("system.separator.header."+String.valueOf(iCol));
				else
					map.put("system.separator.header."+String.valueOf(iCol), lstCurrentHeader.get(iCol-1));
			}
		}
		if (strCurRownum == null)
			map.remove("system.separator.rownum");
		else
			map.put("system.separator.rownum", strCurRownum);
		if (strCurValue == null)
			map.remove("system.separator.value");
		else
			map.put("system.separator.value", strCurValue);


		strIterationText = null;
		lstRows = null;
		map = null;
		lstIteration = null;
		lstCurrentColValueCol = null;
		lstCurrentColValueHeader = null;
		strCurRownum = null;
		strCurValue = null;
		lstCurrentHeader = null;
	}
}
