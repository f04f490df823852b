package se.obmevo.corbit.common;

import se.obmevo.IItemWrapper;
import se.obmevo.core.APropertyModel;

/**
 * Model representing an output wrapper.<br/>
 * The model holds an output wrapper that can be set for an action.
 */
public class ActionOutputModel extends APropertyModel {
	private static final long serialVersionUID = 1L;
	/**
	 * Java serialization skips this transient field, so a deserialized model has no output until
	 * setItem is called.
	 */
	private transient IItemWrapper mitemOutput;

	/**
	 * Create an empty model.
	 */
	public ActionOutputModel() {
	}

	/**
	 * Create an empty model with the specified name.
	 * 
	 * @param strKey The name of the model.
	 */
	public ActionOutputModel(String strKey) {
		this();
		setName(strKey);
	}

	/**
	 * Get the output wrapper.
	 * 
	 * @return The output wrapper.
	 */
	public IItemWrapper getItem() {
		return mitemOutput;
	}

	/**
	 * Set the output wrapper.
	 * 
	 * @param obj The output wrapper.
	 */
	public void setItem(IItemWrapper obj) {
		mitemOutput = obj;
	}
}
