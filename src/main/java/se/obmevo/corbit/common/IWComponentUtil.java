package se.obmevo.corbit.common;

import java.lang.reflect.InvocationTargetException;

/**
 * Utilities for handling creation etc. of workflow components.
 */
public interface IWComponentUtil {

	/** Add manager listener. */
	public void addWComponentManagerListener(final WComponentManagerListener listener);

	/**
	 * Create a custom created workflow component that is registered for this
	 * factory.
	 * 
	 * @param strClassID the class ID to identify the component by.
	 * @return the created component or null if not found/created.
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 */
	public AWComponentModel createWComponent(final String strClassID)
			throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException;

	/** Get the component with the corresponding VCID. */
	public IWComponentModel getModelWithVCID(final String strVCID);

	/** Remove manager listener. */
	public void removeWComponentManagerListener(final WComponentManagerListener listener);

}
