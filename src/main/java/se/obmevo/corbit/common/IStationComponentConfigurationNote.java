package se.obmevo.corbit.common;

import java.io.Serializable;

/**
 * A note on the configuration of a workflow component, as returned by
 * {@link IWComponentModel#checkConfiguration(java.util.Map)}.
 */
public interface IStationComponentConfigurationNote extends Serializable
{
}
