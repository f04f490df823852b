package se.obmevo.core;

/**
 * Marks a model that holds a connection whose settings can be tested.
 */
public interface Connectable
{
}
