/*
 * Marks a component configuration problem as a warning, a serializable note type with no fields of
 * its own.
 */
package se.obmevo.corbit.common;

/**
 * A warning on the configuration of a workflow component: the component can be saved, but will
 * not work as it is (e.g. a folder source without a folder).
 */
public class StationComponentConfigurationWarning implements IStationComponentConfigurationNote
{
   private static final long serialVersionUID = 1L;
}
