/*
 * Routes log messages for one log id to LUtil's log manager, together with that id's folder and
 * file name. SEVERE messages are also sent to the manager's general log. close asks the manager to
 * close that id's logger. A static helper separately opens a new stream file under a dated folder.
 */
package se.obmevo.corbit.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import se.obmevo.LogListener;
import se.obmevo.core.LUtil;

public class FTLogger implements LogListener, AutoCloseable {

	private String mstrLogID, mstrLogFolder, mstrLogFileName;
	private boolean mfLogToSystem;

	public FTLogger(final String strLogID, final String strLogFolder, final String strLogFileName) {
		mstrLogID = strLogID;
		mstrLogFolder = strLogFolder;
		mstrLogFileName = strLogFileName;

		// True only when the system property fromEclipse is exactly "true".
		mfLogToSystem = "true".equals(System.getProperty("fromEclipse"));
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.AutoCloseable#close()
	 */
	@Override
	public void close() {
		// Any Throwable is swallowed, so closing in a try-with-resources block never throws.
		try {
			LUtil.getLogManager().closeLogger(getLogID());
		}
		catch (final Throwable e) {

		}
	}

	public String getLogFileName() {
		return mstrLogFileName;
	}

	public String getLogFolder() {
		return mstrLogFolder;
	}

	public String getLogID() {
		return mstrLogID;
	}

	@SuppressWarnings("nls")
	public static FileOutputStream getLogStream(final String strType, final String strName) throws UnsupportedEncodingException,
	FileNotFoundException {
		FileOutputStream output = null;
		File fileTmp = null;

		fileTmp = new File(LUtil.getLogFolder(), LUtil.getTime("yyyy-MM-dd"));
		fileTmp = new File(fileTmp, "Stream");
		fileTmp = new File(fileTmp, strType);
		fileTmp.mkdirs();
		fileTmp = new File(fileTmp, LUtil.string2safeFileName(strName) + "_" + LUtil.createUUID(4) + ".log");

		output = new FileOutputStream(fileTmp);
		fileTmp = null;

		return output;
	}

	public boolean isLogging(final Level level) {
		return LUtil.isLogging(level);
	}

	@Override
	public void log(final Level level, final String strMessage) {
		log(level, strMessage, null);
	}

	@SuppressWarnings("nls")
	@Override
	public void log(final Level level, final String strMessage, final Throwable t) {	
		LUtil.getLogManager().log(getLogID(), getLogFolder(), getLogFileName(), level, strMessage, t);

		// Compared by identity, so only the Level.SEVERE constant itself is copied to the general
		// log; every other level goes only to the per-id log.
		if (level == Level.SEVERE)
		{
			LUtil.getLogManager().log(level, strMessage, t);
		}
	}

}
