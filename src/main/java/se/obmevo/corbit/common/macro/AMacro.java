/*
 * Base for macros that hold a list of parameter containers, render themselves into a result
 * container and print back as macro text. renderMacro calls the subclass's renderMacroImpl, which
 * renders parameters through renderParameter; results are kept by index and read later with
 * getRenderedParameter. close closes those results and empties both lists. An optional log buffer
 * collects messages as wrapped divs.
 */
package se.obmevo.corbit.common.macro;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import se.obmevo.IFileItem;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.corbit.common.util.MaxLengthStringBuffer;
import se.obmevo.util.LogUtil;

abstract public class AMacro implements IBucketItem, AutoCloseable {

	private static final long serialVersionUID = 1L;

	protected static final String getCanonicalPath(IFileItem fileSource) {
		try {
			return fileSource.getFilePath();
		} catch (Exception e) {
			return fileSource == null ? "" : fileSource.getFilePath();
		}
	}
	private List<MacroContainer> mlstParameter;
	private MacroResultContainer mmacroResult;
	private List<MacroResultContainer> mlstRenderedParameter;
	private MaxLengthStringBuffer mstrLog;
	private int miLogIndent;

	public void addParameter(MacroContainer mc) {
		getParameters().add(mc);
	}
	public AMacro copy() {
		AMacro macro = null;
		try {
			// Needs a public no-argument constructor on the concrete class, and each parameter is
			// added through its own copy method rather than as the same reference; if reflection
			// fails, null is returned.
			macro = ((Class<AMacro>) getClass()).getConstructor().newInstance();
			for (MacroContainer mc : getParameters())

				macro.getParameters().add(mc.copy());
			return macro;
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			
		}
		return macro;
	}
	@Override
	public void close() throws Exception {
		try {
			for (MacroResultContainer mr : getRenderedParameters())

				mr.close();
		} finally {
			// The finally clears both lists even when closing a result throws, so the macro has no
			// parameters left after close.
			getRenderedParameters().clear();
			getParameters().clear();
		}
	}
	public abstract String getMacroName();
	protected MaxLengthStringBuffer getLog() {
		return mstrLog;
	}
	protected int getLogIndent() {
		return miLogIndent;
	}
	protected MacroContainer getParameter(int iIndex) {
		// Out-of-range indexes, including negatives, give null instead of throwing.
		return iIndex < 0 || iIndex >= getParameterSize() ? null : getParameters().get(iIndex);
	}
	protected List<MacroContainer> getParameters() {
		if (mlstParameter == null)

			mlstParameter = new ArrayList<MacroContainer>();
			
		return mlstParameter;
	}
	protected int getParameterSize() {
		return getParameters().size();
	}
	protected MacroResultContainer getRenderedParameter(int iIndex) {
		return iIndex < 0 || iIndex >= getRenderedParameterSize() ? null : getRenderedParameters().get(iIndex);
	}
	protected List<MacroResultContainer> getRenderedParameters() {
		if (mlstRenderedParameter == null)

			mlstRenderedParameter = new ArrayList<>();
		return mlstRenderedParameter;
	}
	protected int getRenderedParameterSize() {
		return getRenderedParameters().size();
	}
	/**
	 * @Return {boolean} - True says that the macro does not have parameter variants.
	 */
	public boolean hasNoParameterVariant() {
		return !hasParameterVariant();
	}
	/**
	 * @Return {boolean} - True says that the macro has parameter variants.
	 */
	public boolean hasParameterVariant() {
		return true;
	}
	protected boolean isCached() {
		return true;
	}
	protected void log(Level level, String strMessage) {
		log(level, strMessage, null);
	}
	protected void log(Level level, String strMessage, Throwable e) {
		if (getLog() != null)

			getLog().append(LogUtil.wrapDiv(level, strMessage, e));
	}
	public MacroResultContainer renderMacro() throws ParseException {
		
		// With caching on, which is the default, the first call renders into a kept container and
		// every later call returns that same one, so later parameter changes are not rendered
		// again; with caching off, each call renders into a fresh container.
		if (isCached()) {
			if (mmacroResult == null) {
				mmacroResult = new MacroResultContainer();
				renderMacroImpl(mmacroResult);
			}
			return mmacroResult;
		} else {
			MacroResultContainer macroResult = new MacroResultContainer();
			renderMacroImpl(macroResult);
			return macroResult;
		}
	}
	protected abstract void renderMacroImpl(MacroResultContainer macroResult) throws ParseException;
	protected void renderParameters() throws ParseException {
		int iI = 0, iM = getParameterSize();
		while (iI < iM) {
			renderParameter(iI++);
			// Ignoring return value as it is retrieved later through {@link #getRenderedParameter(int)}
		}
	}
	/**
	 * Renders the parameter at the given index and stores the result in the list of rendered parameters.
	 */
	protected MacroResultContainer renderParameter(int iIndex) throws ParseException {
		if (iIndex >= 0 && iIndex < getParameterSize()) {
			// Pads the rendered list with empty containers so that set at iIndex is in range; e.g.
			// with nothing rendered yet, rendering index 2 adds three entries and then replaces
			// the third.
			while (getRenderedParameterSize() <= iIndex)

				getRenderedParameters().add(new MacroResultContainer());
			getRenderedParameters().set(iIndex, getParameter(iIndex).render());
			return getRenderedParameters().get(iIndex);
		} else
			return null;
	}
	public void setLog(MaxLengthStringBuffer str) {
		mstrLog = str;
	}
	public void setLogIndent(int i) {
		miLogIndent = i;
	}
	public Object toLogString() {
		return getClass().getName() + ": " + toString();
	}
	public String toString() {
		StringBuffer strP = new StringBuffer();
		for (MacroContainer mc : getParameters()) {
			if (strP.length() > 0)

				strP.append(",");
			strP.append(mc.toOriginalString(false));
		}
		// Rebuilds macro text as %NAME% or %NAME[a,b]%, joining each parameter's original text
		// with commas; e.g. name UPPER with parameters x and y gives %UPPER[x,y]%.
		return "%" + getMacroName() + (getParameterSize() == 0 ? "" : "[" + strP.toString() + "]") + "%";
	}
}
