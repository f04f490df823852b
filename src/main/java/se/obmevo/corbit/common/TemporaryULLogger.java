/*
 * Like the default HTML logger, but each entry becomes a list item that starts with a timestamp,
 * and getLog wraps all entries in a ul element. Entries build up in one buffer, and SEVERE and
 * WARNING occurrences are noted in flags.
 */
package se.obmevo.corbit.common;

import java.util.logging.Level;

import se.obmevo.core.LUtil;

public class TemporaryULLogger extends TemporaryLogger {
	private static final String STYLE_LIST = "display: flex; align-items: center;";
	StringBuffer mstrLog = new StringBuffer();

	private boolean mfHasSevere;

	private boolean mfHasWarning;

	public TemporaryULLogger() {
		super(Level.FINE);
	}
	public String getLog() {
		return new StringBuilder().append("<ul>").append(mstrLog.toString()).append("</ul>").toString();
	}
	public boolean hasError() {
		return mfHasSevere;
	}
	public boolean hasWarning() {
		return mfHasWarning;
	}


	/**
	 * Opens an li with the time as HH:mm:ss, then the last three digits of the epoch milliseconds,
	 * i.e. the millisecond part. The item is left open, and log closes it.
	 */
	public static String listWithTime() {
		long lT = System.currentTimeMillis();
		return new StringBuilder().
		append("<li style=\"").append(STYLE_LIST).append("\">").
		append(LUtil.getTime(lT, "HH:mm:ss ")).append((lT + "").substring((lT + "").length() - 3)).
		append(" ").toString();
        
	}
	@Override
	public void log(Level level, String strMessage, Throwable e) {
		if (Level.SEVERE == level) {
			mfHasSevere = true;
		}
		if (Level.WARNING == level) {
			mfHasWarning = true;
		}
		// Order matters: timestamp and open li, then the alert div, then any error block, then the
		// closing li.
		mstrLog.
			append(listWithTime()).
			append(formatDiv(level, strMessage)).
			append(formatError(e)).
			append("</li>");
	}
	@Override
	public String toString() {
		return getLog();
	}
}
