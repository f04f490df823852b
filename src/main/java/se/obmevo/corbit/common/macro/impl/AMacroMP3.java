/*
 * Base for macros that emit one value taken from the MP3 tag data of the current local file.
 * Subclasses pick the value out of the loaded key/value map in getMP3Data, and renderMacroImpl
 * loads, caches and emits it.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.util.Map;

import org.blinkenlights.jid3.ID3Exception;

import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.util.FTUtil;

public abstract class AMacroMP3 extends ACorbitMacro {

	private static final long serialVersionUID = 1L;

	/**
	 * Receives the whole tag map of the local file and returns the text to emit.
	 */
	protected abstract String getMP3Data(final Map<String, String> data);

	public boolean hasParameterVariant() {
		return false;
	}

	protected void renderMacroImpl(final MacroResultContainer mr) throws ParseException {
		Map<String, String> mapData = null;
		// Loaded MP3 tag data is cached in the weak bucket per source file
		mapData = (Map<String, String>) getHandler().getWeakBucketValue("source.mp3." + calculateLocalFile().getFilePath());
		if (mapData == null) {
			try {
				mapData = FTUtil.loadMP3(calculateLocalFile());
			} catch (ID3Exception e) {
				// A tag read failure is rethrown as a ParseException at position -1, with the
				// ID3Exception as its cause.
				ParseException eT = new ParseException("Unknown error in macro " + getMacroName(), -1);
				eT.initCause(e);
				throw eT;
			}
			getHandler().setWeakBucketValue("source.mp3." + calculateLocalFile().getFilePath(), mapData);
		}
		// If the loader returns null, no part is added, so the macro renders as empty.
		if (mapData != null) {
			mr.addPart(AMacroResult.createStringToken(getMP3Data(mapData)));
		}
		mapData = null;
	}
}
