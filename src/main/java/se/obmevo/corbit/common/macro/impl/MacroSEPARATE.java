/*
 * Splits a rendered text on one or more separators and renders the last, unrendered parameter once
 * per piece, appending each run's results to the caller's container. Before each run it writes the
 * 1-based piece number and the piece text into a shared map, under an id-scoped key and an
 * unscoped key; SEPCOLNUM and SEPVALUE read them there. After the loop it deletes the id-scoped
 * keys and puts back or removes the unscoped ones, so an enclosing SEPARATE or SEPARATE_BY_ROW
 * finds its own values again.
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
 * @macro SEPARATE macro that enable separating a string and processing the result
 * the column number, and separator value can be reached from system scoped data:
 * system.separator.colnum, system.separator.value,
 * system.separator.colnum.iterationid, system.separator.value.iterationid
 * parameter(1), iteration id
 * parameter(2), text to separate
 * parameter(3 ,...,N-1 ), separators
 * parameter(N), text to process for each separated value
 * declaration: <|SEPARATE||iteration id||text to separate||separator 1||separator 2||text to process|>
 * return information provides by the processing statement<br/>
 * 
 */
public class MacroSEPARATE extends ACorbitMacro {
    private static final long serialVersionUID = 1L;

    @Override
    public String getMacroName() {
        return "SEPARATE";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
        // Renders every parameter except the last, which is the body; the body must be parsed
        // fresh from its original text for each piece so that it sees that piece's map values.
        for (int iP = 0, iPM = this.getParameterSize() - 1; iP < iPM; iP++) {
            this.renderParameter(iP);
        }
        MacroResultContainer mrTmp = null;
        String strIterationName = this.getRenderedParameter(0).toString();
        String strIterationText = this.getRenderedParameter(1).toString();
        List<String> lstDelimiter = new ArrayList<String>();
        // The shared store for iteration values is the handler's weak bucket, otherwise the meta
        // map, otherwise a new map local to this call.
        Map<String, Object> map = (this.getHandler() != null ? this.getHandler().getWeakBucket()
            : (this.getMeta() != null ? this.getMeta() : new HashMap<String, Object>()));
        // Outer values are saved before they are overwritten so that nested separations can
        // restore them afterwards; a key that is present with a null value is treated like an
        // absent one and removed at the end.
        Object strCurColnum = map.containsKey("system.separator.colnum") ? map.get("system.separator.colnum") : null;
        Object strCurValue = map.containsKey("system.separator.value") ? map.get("system.separator.value") : null;
        // Parameters from index 2 up to, but not including, the last are the separators; with four
        // parameters there is exactly one, at index 2.
        for (int iP = 2, iPM = this.getParameterSize() - 1; iP < iPM; iP++) {
            lstDelimiter.add(this.getRenderedParameter(iP).toString());
        }
        List<String> lstIteration = StringUtil.separateList(strIterationText, lstDelimiter, false, false);
        // Example: if separateList returns ["a", "b"], the body is rendered twice, first with
        // colnum "1" and value "a", then with "2" and "b"; the number is stored as a string.
        for (int iCol = 1, iColM = lstIteration.size(); iCol <= iColM; iCol++) {
            // add
            map.put("system.separator.colnum." + strIterationName, iCol + "");
            map.put("system.separator.colnum", iCol + "");
            map.put("system.separator.value." + strIterationName, lstIteration.get(iCol - 1));
            map.put("system.separator.value", lstIteration.get(iCol - 1));
            // The body is parsed from its original text and rendered with this macro's handler,
            // meta and sources, so macros inside it see the map values just set.
            mrTmp = CorbitMacroUtil
                    .renderMacro(CorbitMacroUtil.parseMacroText(this.getParameter(this.getParameterSize() - 1)
                        .toOriginalString(false)), this.getHandler(), this.getMeta(), this.getSourceFile(), this.getSourceFTP(), this
                        .getSourceEmail());
            mr.addParts(mrTmp.results());
        }
        // remove
        map.remove("system.separator.colnum." + strIterationName);
        if (strCurColnum == null) {
            map.remove("system.separator.colnum");
        }
        else {
            map.put("system.separator.colnum", strCurColnum);
        }
        map.remove("system.separator.value." + strIterationName);
        if (strCurValue == null) {
            map.remove("system.separator.value");
        }
        else {
            map.put("system.separator.value", strCurValue);
        }
        mrTmp = null;
        strIterationName = null;
        strIterationText = null;
        lstDelimiter = null;
        lstIteration = null;
        map = null;
        strCurColnum = null;
        strCurValue = null;
    }
    
}
