/*
 * Pads a text to a target length with a repeated pad string on either side. Parameter 0 chooses
 * the side, 1 is the text, 2 is the pad and 3 is the target length as an integer.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroFILL extends ACorbitMacro
{

	private final static long serialVersionUID = 1L;

	@Override
	public String getMacroName()
	{
		return "FILL";
	}

	@Override
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException
	{
		this.renderParameters();
		int iTmp = Integer.parseInt(this.getRenderedParameter(3).toString());
		String strTmp = this.getRenderedParameter(1).toString();
		// Pad repeatedly until the target length is reached, trimming any overshoot
		while (strTmp.length() < iTmp && this.getRenderedParameter(2).toString().length() > 0)
		{
			// Only the exact value "start" prepends; any other value appends. Example: text "x",
			// pad "ab", length 4 gives "babx" at the start and "xaba" at the end, because
			// overshoot is cut from the side away from the text.
			if ("start".equals(this.getRenderedParameter(0).toString()))
		    {
				strTmp = new StringBuilder().append(this.getRenderedParameter(2)).append(strTmp).toString();
				if (strTmp.length() > iTmp)
		      strTmp = strTmp.substring(strTmp.length() - iTmp);
		    } else
		    {
		      strTmp = new StringBuilder(String.valueOf(strTmp)).append(this.getRenderedParameter(2)).toString();
		      if (strTmp.length() > iTmp)
		      {
		        strTmp = strTmp.substring(0, iTmp);
		      }
			}
		}
		// Text already at or past the target length, or an empty pad, comes out unchanged.
		mr.addPart(AMacroResult.createStringToken(strTmp));
	}
}
