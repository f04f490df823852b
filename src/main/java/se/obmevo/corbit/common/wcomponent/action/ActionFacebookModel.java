package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.FacebookHandlingType;
import se.obmevo.corbit.common.WorkflowRuntimeError;

/**
 * This workflow action uploads content to a Facebook user, page, event or group via the Facebook graph api.
 */
public class ActionFacebookModel extends AWorkflowActionModel {

	private static final long	serialVersionUID					= 1;

	/**
	 * Identifier for caption and/or description text.
	 * Content: Text.
	 */
	public static final String	PROP_CAPTION						= "caption";

	/**
	 * Identifier for Facebook entity id, e.g. message, user, page, event or group.
	 * Content: Entity ID.
	 */
	public static final String	PROP_DESTINATION_ID					= "destinationID";

	/**
	 * Identifier for Facebook upload type handling.
	 * Content: Enum FacebookHandlingType.
	 */
	public static final String	PROP_HANDLING_TYPE					= "handlingType";

	/**
	 * Identifier for flag, if the Facebook upload should be published immediately.
	 * Content: "true" or "false".
	 */
	public static final String	PROP_PUBLISH_IMMEDIATELY			= "publishImmediately";

	/**
	 * Uniform resource locator (URL) for Facebook graph api.
	 * Content: Server host.
	 */
	public static final String	PROP_SERVER_HOST					= "serverHost";

	/**
	 * Reports the same five error kinds as the other actions in this package.
	 */
	@Override
	public void createPossibleErrors(final List<WorkflowRuntimeError> lst)
	{
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.CONNECTION_FAILED);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}

	@Override
	public String getClassID()
	{
		return "system.action.facebook";
	}

	/**
	 * Getter for caption and/or description text.
	 * Content: Caption or description text.
	 *
	 * @return String
	 * @see #setCaption(String)
	 */
	public String getCaption()
	{
		return getModelProperty(PROP_CAPTION, "");
	}

	/**
	 * Getter for Facebook entity id, e.g. message, user, page, event or group.
	 *
	 * @return String
	 * @see #setDestinationID(String)
	 */
	public String getDestinationID()
	{
		return getModelProperty(PROP_DESTINATION_ID, "");
	}

	/**
	 * Getter for Facebook upload type handling.
	 *
	 * @return FacebookHandlingType
	 * @see #setHandlingType(FacebookHandlingType)
	 */
	public FacebookHandlingType getHandlingType()
	{
		// null is passed as the fallback, so the result for an absent property is whatever
		// FacebookHandlingType.parse returns for null.
		return FacebookHandlingType.parse(getModelProperty(PROP_HANDLING_TYPE, null));
	}

	/**
	 * Getter for flag, if the Facebook upload should be published immediately. Defaults to true.
	 *
	 * @return boolean
	 * @see #setPublishImmediately(boolean)
	 */
	public boolean isPublishImmediately()
	{
		// An absent property reads as true. Any stored value other than "true" reads as false.
		return "true".equals(getModelProperty(PROP_PUBLISH_IMMEDIATELY, "true"));
	}

	/**
	 * Getter for Uniform resource locator (URL) for Facebook graph api.
	 *
	 * @return String
	 */
	public String getServerHost()
	{
		// Used only when the property is absent. It includes the API version path, and a stored
		// value replaces the whole address.
		return getModelProperty(PROP_SERVER_HOST, "https://graph.facebook.com/v2.4");
	}

	/**
	 * Setter for caption and/or description text.
	 *
	 * @param str Caption or description text
	 * @see #getCaption()
	 */
	public void setCaption(final String str)
	{
		setModelProperty(PROP_CAPTION, str, false);
	}

	/**
	 * Setter for Facebook entity id, e.g. message, user, page, event or group.
	 *
	 * @param strID
	 * @see #getDestinationID
	 */
	public void setDestinationID(final String strID)
	{
		setModelProperty(PROP_DESTINATION_ID, strID, false);
	}

	/**
	 * Setter for Facebook upload type handling.
	 *
	 * @param type
	 * @see #getHandlingType()
	 */
	public void setHandlingType(final FacebookHandlingType type)
	{
		// A null type stores null instead of a value string.
		setModelProperty(PROP_HANDLING_TYPE, (type == null ? null : type.getValue()), false);
	}

	/**
	 * Setter for flag, if the Facebook upload should be published immediately.
	 *
	 * @param f Flag
	 * @see #isPublishImmediately()
	 */
	public void setPublishImmediately(final boolean f)
	{
		setModelProperty(PROP_PUBLISH_IMMEDIATELY, (f ? "true" : "false"), false);
	}

	/**
	 * Setter for Uniform resource locator (URL) for Facebook graph api.
	 *
	 * @param str URL
	 */
	public void setServerHost(final String str)
	{
		setModelProperty(PROP_SERVER_HOST, str, false);
	}

	/**
	 * This action does not remove the original item.
	 */
	@Override
	public boolean willRemoveOriginalItem()
	{
		return false;
	}
}
