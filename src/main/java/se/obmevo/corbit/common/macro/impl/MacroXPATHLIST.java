/*
 * Streams every item produced by an XPath list over parameter 0 with expression parameter 1. Each
 * item is appended to a list kept in the handler's strong bucket under the name given in parameter
 * 2. Parameters from index 3 onward are prefix=URI namespace bindings. Nothing is added to the
 * result container, and failures are logged instead of thrown. It differs from XPATHLISTEL only in
 * passing false as the last constructor argument.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroContainer;
import se.obmevo.corbit.common.macro.MacroListStreamer;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.macro.MacroResultList;
import se.obmevo.corbit.common.macro.MacroResultXPathList;
import se.obmevo.core.LUtil;

public class MacroXPATHLIST extends ACorbitMacro {

	
	private static final long serialVersionUID = 1L;

	@Override
	public String getMacroName() {
		return "XPATHLIST";
	}

	@Override
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException {
		Map<String, String> mapNS = new HashMap<>();
		String strT = null;
		@SuppressWarnings("unused")
		MacroContainer tokenResult = null;
		
		renderParameters();
		
		int iPM = getRenderedParameterSize();
		// Bindings start at index 3 because index 2 holds the bucket name.
		for(int iP = 3; iP < iPM; iP++) {
			strT = getRenderedParameter(iP).toString();
			int iIndexTmp = strT.indexOf("=");
			mapNS.put(strT.substring(0, iIndexTmp).trim(), strT.substring(iIndexTmp + 1).trim());
		}
		
		// Clearing the bucket first makes the first iterate call start a new list, rather than
		// appending to one left by an earlier render. With an empty name, nothing is stored and
		// the items are dropped.
		if(getRenderedParameter(2).toString().length()>0) {
			getHandler().setStrongBucketValue(getRenderedParameter(2).toString(), null);
		}
		
		// Try-with-resources closes the list even when streaming throws.
		try(MacroResultXPathList xpathlist = new MacroResultXPathList(getRenderedParameter(0), getRenderedParameter(1), mapNS, false)){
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
					// Each item is read back from the bucket, added, and written back. A missing
					// list is created on the first item. The method returns true for every item.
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
			LUtil.log(Level.SEVERE, "Could not parse " + "XPATHLIST" + " macro", ex);
		}

		mapNS = null;
		strT = null;
	}

}
