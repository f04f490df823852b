/*
 * Owns a component's debug logger, its log folder and cleanup of that folder.
 */
package se.obmevo.corbit.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Interface for log util.
 */
public interface IWComponentLogUtil {

	public void cleanup();

	public String getLogFolder();

	public Logger getLogger();

	public void log(final Level level, final Object... args);

}
