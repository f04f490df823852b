/*
 * Lets a layout input component hand out its model, typed to its own kind.
 */
package se.obmevo.core.layout;

/**
 * An input component of a layout.
 *
 * @param <M> The type of its model.
 */
public interface ILayoutComponent<M extends ILayoutComponentModel>
{
   public M getLayoutModel();
}
