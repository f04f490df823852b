/*
 * Formats the current date and time, optionally shifted by whole days. With no parameters the
 * pattern is yyyy-MM-dd, and with one parameter that parameter is the pattern. With two, parameter
 * 0 is a signed day offset and parameter 1 the pattern.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroD extends ACorbitMacro {
    private static final long serialVersionUID = 1L;

    public String getMacroName() {
        return("D");
    }

    
    public boolean hasNoParameterVariant() {
    	return(true);
    }
    

    protected void renderMacroImpl(MacroResultContainer mr) throws ParseException {
        Calendar 		calTmp = Calendar.getInstance();
        Date			dateTmp = null;
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
        int	 			iStart = 0;

        this.renderParameters();

        dateTmp = calTmp.getTime();

        if (this.getRenderedParameterSize() > 0) {
            // Three or more parameters fall into the else branch, where only parameter 0 is used
            // as the pattern.
            if (this.getRenderedParameterSize() == 2) {
                // The first character is taken as the sign and dropped, so the offset must start
                // with '+' or '-': '-3' gives -3 and '+3' gives 3.
                iStart = Integer.parseInt(this.getRenderedParameter(0).toString().substring(1).trim());
                iStart = iStart * (this.getRenderedParameter(0).toString().charAt(0) == '-' ? -1 : 1);
                // The shift uses fixed 86,400,000 ms days computed in long, so -3 subtracts
                // 259,200,000 ms.
                dateTmp.setTime(dateTmp.getTime() + iStart * 24L * 60L * 60L * 1000L);
                formatDate.applyPattern(this.getRenderedParameter(1).toString());
            } else {
                formatDate.applyPattern(this.getRenderedParameter(0).toString());
            }
        }

        mr.addPart(AMacroResult.createStringToken(formatDate.format(dateTmp)));

        calTmp = null;
        dateTmp = null;
        formatDate = null;
    }
}
