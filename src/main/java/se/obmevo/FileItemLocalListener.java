package se.obmevo;

import java.util.EventListener;

/**
 * Told when the local copy of a (possibly remote) file item became available or changed.
 */
public interface FileItemLocalListener extends EventListener {
}
