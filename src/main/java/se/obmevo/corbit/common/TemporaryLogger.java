/*
 * Base for loggers that render entries as HTML. It maps a level to alert CSS classes, wraps a
 * message in an alert div, and turns a throwable and its causes into a collapsible list of stack
 * frames. Subclasses implement the three-argument log, and both shorter overloads funnel into it;
 * the message-only one uses the default level. isLogging accepts every level.
 */
package se.obmevo.corbit.common;

import java.util.logging.Level;

import se.obmevo.LogListener;
import se.obmevo.core.LUtil;

public abstract class TemporaryLogger implements LogListener {
	private Level mlevelDefault;

	public TemporaryLogger(Level levelDefault) {
		super();
		mlevelDefault = levelDefault;
	}
	protected String formatError(Throwable e) {
		if (e == null) {
			return "";
		}

		StackTraceElement[] rgstack = null;
		StringBuffer strE = new StringBuffer();
		Throwable t = e;

		// Walks the cause chain, writing each throwable's localized message in bold followed by
		// its stack frames as list items. Example: an exception with one cause gives two blocks
		// joined by "Caused by...".
		do {
			rgstack = t.getStackTrace();
	
			strE.append("<strong>").append(t.getLocalizedMessage()).append("</strong>");
			strE.append("<ul class=\"\">");
			// A null stack array is treated as empty.
			for (int i=0; i < (rgstack == null ? 0 : rgstack.length); i++) {
				strE.append("<li>").append(rgstack[i].toString()).append("</li>");
			}
			strE.append("</ul>");

			t = t.getCause();
			if (t != null) {
				strE.append("<br /><em>Caused by...</em>");
			}
		} while (t != null);
		t = null;
		rgstack = null;
		t = null;

		// The collapsible's title names only the outermost exception class. Causes appear inside
		// the body.
		return LUtil.logWrapCollapsible(("Error " + e.getClass().getName()), strE.toString(), "btn-outline-danger");
	}


	protected String formatDiv(Level level, String strMessage) {
		return new StringBuilder().append("<div class=\"").
			append(getLevelAlertClass(level)).append("\" role=\"alert\">").append(strMessage).append("</div>").toString();
	}

	public Level getDefaultLevel() {
		return mlevelDefault;
	}
	/**
	 * Only INFO, WARNING and SEVERE get their own class. Every other level, FINE included, gets
	 * alert-light. Example: WARNING gives "alert alert-warning".
	 */
	public String getLevelAlertClass(Level level) {
		String strExtra = "alert-light";
		if (Level.INFO == level) {
			strExtra = "alert-info";
		} else if (Level.WARNING ==	level) {
			strExtra = "alert-warning";
		} else if (Level.SEVERE == level) {
			strExtra = "alert-danger";
		}
		return new StringBuilder().append("alert ").append(strExtra).toString();
	}
	public boolean isLogging(Level level) {
		return true;
	}
	public void log(String strMessage) {
		log(getDefaultLevel(), strMessage, null);
	}
	@Override
	public void log(Level level, String strMessage) {
		log(level, strMessage, null);
	}
	@Override
	public abstract void log(Level level, String strMessage, Throwable e);
}
