package se.obmevo.core;

/**
 * A comparable setup model that is also a property model.
 *
 * @param <T> The type of the editable copy.
 */
public interface IComparablePropertySetupModel<T> extends IComparableSetupModel<T>, IPropertyModel
{
}
