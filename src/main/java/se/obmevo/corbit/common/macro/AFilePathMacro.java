/*
 * Adds plain state holders for path processing to the Corbit macro base: a root file, an index, a
 * free index, an optional free index to use, and a current macro container with its location. Each
 * getter returns exactly what its setter stored, and nothing here computes or checks values.
 */
package se.obmevo.corbit.common.macro;

import se.obmevo.IFileItem;

/*
 * <p>
 * AFilePathMacro is a base class for macros that process file paths.
 * </p>
 *
 */
abstract public class AFilePathMacro extends ACorbitMacro {
	
	private static final long serialVersionUID = 1L;
	
	private IFileItem mfileRoot;
	private int miIndex;
	/**
	 * Stays null until setUseThisFreeIndex is called, so callers can tell an unset value from
	 * zero; the setter boxes its int.
	 */
	private Integer miUseThisFreeIndex;	
	private MacroContainer mmacroCurrent;
	private int miCurrentMacroLocation;
	private int miFreeIndex;
	
	public MacroContainer getCurrentMacro() {
		return mmacroCurrent;
	}
	public int getCurrentMacroLocation() {
		return miCurrentMacroLocation;
	}
	public int getFreeIndex() {
		return miFreeIndex;
	}
	public int getIndex() {
		return miIndex;
	}
	public IFileItem getRootFile() {
		return mfileRoot;
	}
	public Integer getUseThisFreeIndex() {
		return miUseThisFreeIndex;
	}
	public void setCurrentMacro(MacroContainer macro) {
		mmacroCurrent = macro;
	}
	public void setCurrentMacroLocation(int i) {
		miCurrentMacroLocation = i;
	}
	public void setFreeIndex(int i) {
		miFreeIndex = i;
	}
	public void setIndex(int i) {
		miIndex = i;
	}
	public void setRootFile(IFileItem file) {
		mfileRoot = file;
	}
	public void setUseThisFreeIndex(int i) {
		miUseThisFreeIndex = i;
	}
	
}
