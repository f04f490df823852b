/*
 * Collects every item of an XPath list into a named handler bucket. Parameter 0 is the XML source,
 * 1 the expression, 2 the bucket name, and 3 onward prefix=URI namespace bindings. The bucket is
 * reset before streaming, and each streamed item is appended to the stored list. It matches
 * XPATHLIST except that it passes true as the last constructor argument. Errors are logged, and
 * nothing is added to the result container.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroListStreamer;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultList;
import se.obmevo.corbit.common.macro.MacroResultXPathList;
import se.obmevo.core.LUtil;

public class MacroXPATHLISTEL extends ACorbitMacro {

	
	private static final long serialVersionUID = 1L;

	@Override
	public String getMacroName() {
		return "XPATHLISTEL";
	}

	@Override
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException {
		Map<String, String> mapNS = new HashMap<>();
		String strT = null;
		
		renderParameters();	
		
		int iPM = getRenderedParameterSize();
		// Namespace bindings begin after the bucket name at index 2. Each is split at its first
		// '='.
		for(int iP = 3; iP < iPM; iP++) {
			strT = getRenderedParameters().get(iP).toString();
			int iIndexTmp = strT.indexOf("=");
			mapNS.put(strT.substring(0, iIndexTmp).trim(), strT.substring(iIndexTmp + 1).trim());
		}

		// The reset means the lookup in iterate finds null on the first item and creates a fresh
		// list.
		if(getRenderedParameter(2).toString().length()>0) {
			getHandler().setStrongBucketValue(getRenderedParameter(2).toString(), null);
		}

		try(MacroResultXPathList xpathlist = new MacroResultXPathList(getRenderedParameter(0), getRenderedParameter(1), mapNS, true)) {
			xpathlist.streamList(new MacroListStreamer() {
				@Override
				public void log(Level level, String strMessage, Throwable e) {
				}
				
				@Override
				public boolean isActive() {
					return true;
				}
				
				@Override
				public boolean iterate(int iIterationIndex, AMacroResult macro) {
					// Writing the list back after each add keeps the bucket current as items
					// arrive. The result is true for every item.
					if(getRenderedParameterSize() > 2 && getRenderedParameter(2).toString().length()>0) {
						MacroResultList lst = (MacroResultList)getHandler().getStrongBucketValue(getRenderedParameter(2).toString());
						if(lst == null) {
							lst = new MacroResultList();
						}
						lst.add(macro);
						getHandler().setStrongBucketValue(getRenderedParameter(2).toString(), lst);
					}
					return true;
				}
			}, 0);
		}
		catch(Exception ex) {
			LUtil.log(Level.SEVERE, "Could not parse " + "XPATHLISTEL" + " macro", ex);
		}

		mapNS = null;
		strT = null;
	}

}
