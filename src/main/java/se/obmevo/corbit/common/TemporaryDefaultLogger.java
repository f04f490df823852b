/*
 * An in-memory logger that appends each message to one buffer as an HTML alert div, followed by an
 * error block when a throwable is given. It also notes whether any SEVERE or WARNING entry was
 * logged, and its default level is FINE.
 */
package se.obmevo.corbit.common;

import java.util.logging.Level;

public class TemporaryDefaultLogger extends TemporaryLogger {
	private static final String STYLE_LIST = "display: flex; align-items: center;";
	StringBuffer mstrLog = new StringBuffer();

	private boolean mfHasSevere;
	private boolean mfHasWarning;
	public TemporaryDefaultLogger() {
		super(Level.FINE);
	}
	public String getLog() {
		return mstrLog.toString();
	}
	public boolean hasError() {
		return mfHasSevere;
	}
	public boolean hasWarning() {
		return mfHasWarning;
	}
	@Override
	public void log(Level level, String strMessage, Throwable e) {
		// Levels are compared by identity, so only the Level.SEVERE and Level.WARNING constants
		// set the flags. The flags stay set once raised.
		if (Level.SEVERE == level) {
			mfHasSevere = true;
		}
		if (Level.WARNING == level) {
			mfHasWarning = true;
		}
		mstrLog.
			append(formatDiv(level, strMessage)).
			append(formatError(e));
	}
	@Override
	public String toString() {
		return getLog();
	}
}
