/*
 * Splits a rendered text into rows, optionally treats the first row as a header, splits each row
 * into columns on the given separators, and renders the last, unrendered parameter once per
 * remaining row, appending the results to the caller's container. For each row it publishes into a
 * shared map the row number and text, each column by number and, with a header, each column by
 * header text, all under id-scoped and unscoped keys; header keys are published once, before the
 * rows. Each unscoped key is saved before it is overwritten and is later put back or removed, and
 * id-scoped keys are removed, so nested separations restore the enclosing iteration's values.
 * SEPROWNUM, SEPVALUE, SEPHEADER, SEPROWVALUE_BY_COL and SEPROWVALUE_BY_HEADER read these keys.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.util.StringUtil;

/**
 * 
 * @macro SEPARATE_BY_ROW macro that enable separating a string by rows and processing the result<br/>
 *        the row number, and row value can be reached from system scoped data:<br/>
 *        system.separator.rownum, system.separator.value <br/>
 *        system.separator.rownum.iterationid, system.separator.value.iterationid<br/>
 *        the columns of the current row can be reached by:<br/>
 *        system.separator.rowvaluebycolumn.colnum, system.separator.rowvaluebycolumn.iterationid.colnum<br/>
 *        and, with a header row:<br/>
 *        system.separator.header.colnum, system.separator.header.iterationid.colnum<br/>
 *        system.separator.rowvaluebyheader.header, system.separator.rowvaluebyheader.iterationid.header<br/>
 *        parameter(1), parse strategy = true (first row is header) false (no header available in stream)<br/>
 *        parameter(2), row iteration id<br/>
 *        parameter(3), text to separate<br/>
 *        parameter(4 ,...,N-1 ), column separators<br/>
 *        parameter(N), text to process for each row
 *        declaration: <|SEPARATE_BY_ROW||parse strategy||<br/>
 *        row iteration id||text to separate||separator 1||separator 2||text to process|><br/>
 *        return information provides by the processing statement<br/>
 * 
 */
public class MacroSEPARATE_BY_ROW extends ACorbitMacro {
    private static final long serialVersionUID = 1L;
    
    @Override
    public String getMacroName () {
        return "SEPARATE_BY_ROW";
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void renderMacroImpl (final MacroResultContainer mr) throws ParseException {
        // The last parameter, the per-row body, is left unrendered here; it is parsed and rendered
        // once per row below.
        for (int iP = 0, iPM = this.getParameterSize() - 1; iP < iPM; iP++) {
            this.renderParameter (iP);
        }
        // Any text other than "true", ignoring case, means the first row is treated as data, not
        // as a header.
        boolean fHeaderRow = "true".equalsIgnoreCase (this.getRenderedParameter (0).toString());
        MacroResultContainer mrTmp = null;
        String strIterationName = this.getRenderedParameter (1).toString();
        String strIterationText = this.getRenderedParameter (2).toString();
        List<String> lstRows = StringUtil.separateRows (strIterationText);
        List<String> lstDelimiter = new ArrayList<String> ();
        // The shared store is the handler's weak bucket, otherwise the meta map, otherwise a new
        // map local to this call.
        Map<String, Object> map = (this.getHandler() != null ? this.getHandler().getWeakBucket() : (this.getMeta() != null
                ? this.getMeta() : new HashMap<String, Object>()));
        List<String> lstIteration = null;
        // Per-row saves of the outer values of the unscoped by-column and by-header keys, indexed
        // by column minus one and cleared at the start of each row.
        List<Object> lstCurrentColValueCol = new ArrayList<Object> ();
        List<Object> lstCurrentColValueHeader = new ArrayList<Object> ();
        Object strCurRownum = map.containsKey ("system.separator.rownum") ? map.get ("system.separator.rownum") : null;
        Object strCurValue = map.containsKey ("system.separator.value") ? map.get ("system.separator.value") : null;
        // Outer values of the unscoped header keys, one per header column; they are restored only
        // after all rows are done.
        List<Object> lstCurrentHeader = new ArrayList<Object> ();
        for (int iP = 3, iPM = this.getParameterSize() - 1; iP < iPM; iP++) {
            lstDelimiter.add (this.getRenderedParameter (iP).toString());
        }
        // The header row is published once, before the rows, so the scoped header.<id>.<n> and the
        // unscoped header.<n> keys hold for the whole loop; with no rows, nothing is published.
        if (fHeaderRow && lstRows.size() > 0) {
            lstIteration = StringUtil.separateList (lstRows.get (0), lstDelimiter, false, false);
            for (int iCol = 1, iColM = lstIteration.size(); iCol <= iColM; iCol++) {
                lstCurrentHeader.add (map.containsKey ("system.separator.header." + iCol) ? map.get ("system.separator.header."
                        + iCol) : null);
                map.put ("system.separator.header." + strIterationName + "." + iCol, lstIteration.get (iCol - 1));
                map.put ("system.separator.header." + iCol, lstIteration.get (iCol - 1));
            }
        }
        // With a header, rows numbered 1..size-1 map to list indexes 1..size-1; without one, rows
        // 1..size map to indexes 0..size-1. Example: three lines with a header give two
        // iterations, rownum "1" for the second line and "2" for the third.
        for (int iRow = 1, iRowM = lstRows.size() - (fHeaderRow ? 1 : 0); iRow <= iRowM; iRow++) {
            // add
            map.put ("system.separator.rownum." + strIterationName, iRow + "");
            map.put ("system.separator.rownum", iRow + "");
            map.put ("system.separator.value." + strIterationName, lstRows.get (iRow - (fHeaderRow ? 0 : 1)));
            map.put ("system.separator.value", lstRows.get (iRow - (fHeaderRow ? 0 : 1)));
            // Each row is split with the same separators as the header row, so column n lines up
            // with header n.
            lstIteration = StringUtil.separateList (lstRows.get (iRow - (fHeaderRow ? 0 : 1)), lstDelimiter, false, false);
            lstCurrentColValueCol.clear();
            lstCurrentColValueHeader.clear();
            for (int iCol = 1, iColM = lstIteration.size(); iCol <= iColM; iCol++) {
                // The value saved here is always the outer one, because the previous row's column
                // keys were restored at the end of that row.
                lstCurrentColValueCol.add (map.containsKey ("system.separator.rowvaluebycolumn." + iCol) ? map.get ("system.separator.rowvaluebycolumn."
                        + iCol) : null);
                map.put ("system.separator.rowvaluebycolumn." + strIterationName + "." + iCol, lstIteration.get (iCol - 1));
                map.put ("system.separator.rowvaluebycolumn." + iCol, lstIteration.get (iCol - 1));
                if (fHeaderRow) {
                    // By-header key names use the text held in the unscoped header.<n>, which is
                    // this iteration's header for columns the header row had; for a column beyond
                    // the header row, the lookup gets whatever that key already held, possibly
                    // from an enclosing iteration or null, and null becomes the text "null" in the
                    // key name.
                    lstCurrentColValueHeader.add (map.containsKey ("system.separator.rowvaluebyheader."
                            + map.get ("system.separator.header." + iCol)) ? map.get ("system.separator.rowvaluebyheader."
                            + map.get ("system.separator.header." + iCol)) : null);
                    map.put ("system.separator.rowvaluebyheader." + strIterationName + "."
                            + map.get ("system.separator.header." + iCol), lstIteration.get (iCol - 1));
                    map.put ("system.separator.rowvaluebyheader." + map.get ("system.separator.header." + iCol),
                            lstIteration.get (iCol - 1));
                }
            }
            // The body is parsed from its original text and rendered with this macro's handler,
            // meta and sources, so macros inside it see this row's keys.
            mrTmp = CorbitMacroUtil.renderMacro (CorbitMacroUtil.parseMacroText (this.getParameter (this
                    .getParameterSize() - 1).toOriginalString(false)), this.getHandler(), this.getMeta(), this.getSourceFile(),
                    this.getSourceFTP(), this.getSourceEmail());
            mr.addParts (mrTmp.results());
            // remove row columns
            for (int iCol = 1, iColM = lstIteration.size(); iCol <= iColM; iCol++) {
                // Cleanup covers the same column count that was published, so every key set for
                // this row is removed or restored before the next row starts.
                map.remove ("system.separator.rowvaluebycolumn." + strIterationName + "." + iCol);
                if (lstCurrentColValueCol.get (iCol - 1) == null) {
                    map.remove ("system.separator.rowvaluebycolumn." + iCol);
                }
                else {
                    map.put ("system.separator.rowvaluebycolumn." + iCol, lstCurrentColValueCol.get (iCol - 1));
                }
                if (fHeaderRow) {
                    // The unscoped header keys still hold this iteration's headers here, so these
                    // key names match the ones written above; this is why header keys are restored
                    // only after the row loop.
                    map.remove ("system.separator.rowvaluebyheader." + strIterationName + "."
                            + map.get ("system.separator.header." + iCol));
                    if (lstCurrentColValueHeader.get (iCol - 1) == null) {
                        map.remove ("system.separator.rowvaluebyheader." + map.get ("system.separator.header." + iCol));
                    }
                    else {
                        map.put ("system.separator.rowvaluebyheader." + map.get ("system.separator.header." + iCol),
                                lstCurrentColValueHeader.get (iCol - 1));
                    }
                }
            }
        }
        // remove col header
        if (fHeaderRow) {
            // Restores each unscoped header.<n> to the outer value saved before the loop, or
            // removes it, and drops the scoped header keys.
            for (int iC = 1, iCM = lstCurrentHeader.size(); iC <= iCM; iC++) {
                if (lstCurrentHeader.get (iC - 1) == null) {
                    map.remove ("system.separator.header." + iC);
                }
                else {
                    map.put ("system.separator.header." + iC, lstCurrentHeader.get (iC - 1));
                }
                map.remove ("system.separator.header." + strIterationName + "." + iC);
            }
        }
        // remove row
        map.remove ("system.separator.rownum." + strIterationName);
        // The row number and value are overwritten on every row and restored only once, here; the
        // id-scoped keys are simply removed.
        if (strCurRownum == null) {
            map.remove ("system.separator.rownum");
        }
        else {
            map.put ("system.separator.rownum", strCurRownum);
        }
        map.remove ("system.separator.value." + strIterationName);
        if (strCurValue == null) {
            map.remove ("system.separator.value");
        }
        else {
            map.put ("system.separator.value", strCurValue);
        }
        mrTmp = null;
        strIterationName = null;
        strIterationText = null;
        lstRows = null;
        lstDelimiter = null;
        map = null;
        lstIteration = null;
        lstCurrentColValueCol = null;
        lstCurrentColValueHeader = null;
        strCurRownum = null;
        strCurValue = null;
        lstCurrentHeader = null;
    }
}
