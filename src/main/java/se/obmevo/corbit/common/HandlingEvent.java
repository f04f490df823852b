/*
 * Marks a handler event as a serializable type that carries no fields of its own.
 */
package se.obmevo.corbit.common;

import java.io.Serializable;

/**
 * One event in the life of a handler, as the handler manager is told of it
 * ({@link IHandlerManager#handlerEventAdded}).
 */
public class HandlingEvent implements Serializable
{
   private static final long serialVersionUID = 1L;
}
