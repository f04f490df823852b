package se.obmevo.corbit.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import se.obmevo.LogListener;
import se.obmevo.util.LogUtil;

/**
 * Extended logging using a specified logger.
 */
public class AdvancedLogger implements LogListener {
	private Logger mlogger;

	/**
	 * Create an advanced logger using a specified logger.
	 * 
	 * @param logger The logger to get all log messages.
	 */
	public AdvancedLogger(Logger logger) {
		mlogger = logger;
	}

	/**
	 * Get the logger receiving all log messages.
	 * 
	 * @return The logger receiving all log messages.
	 */
	public Logger getLogger() {
		return mlogger;
	}

	/**
	 * Checks if logging for this specified log level is currently active.
	 * 
	 * @param level Log level to be checked.
	 * @return <code>true</code> if logging is active for the specified level, otherwise
	 *         <code>false</code>
	 */
	public boolean isLogging(Level level) {
		// This compares against the level from LogUtil, not the level of mlogger. For example,
		// WARNING (900) is logged when that level is INFO (800).
		if (level.intValue() >= LogUtil.getLogLevel().intValue()) {
			return true;
		}

		return false;
	}

	/**
	 * Log an message with the specified log level.
	 * 
	 * @param level The log level.
	 * @param strMessage The message to log.
	 */
	@Override
	public void log(Level level, String strMessage) {
		// A plain message is sent with a null throwable.
		log(level, strMessage, null);
	}

	/**
	 * Log a message and throwable cause with the specified log level.
	 * 
	 * @param level The log level.
	 * @param strMessage The message to log.
	 * @param t The throwable to get the message and stack trace from.
	 */
	@Override
	public void log(Level level, String strMessage, Throwable t) {
		// The message and the throwable are passed as a two-element array, and the throwable may
		// be null.
		LogUtil.log(getLogger(), level, new Object[] { strMessage, t });
	}
}
