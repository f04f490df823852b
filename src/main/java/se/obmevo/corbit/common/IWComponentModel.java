package se.obmevo.corbit.common;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import se.obmevo.core.IVersionModel;
import se.obmevo.core.NotificationHolder;

/**
 * This interface should be implemented by all workflow components that holds their own
 * settings in some way.
 */
public interface IWComponentModel extends IDatabaseModel, TransferContainer, IVersionModel, NotificationHolder,
        Serializable {

    /**
     * Indicates whether this class ID is supported by this component.
     * 
     * @param strClassID The class ID.
     * @return <code>true</code> if this is supported, <code>false</code> if not.
     */
    public boolean canCreateFromClassID(final String strClassID);

    /**
     * Check the connection points of the component.
     * 
     * @param hmModelSourceModels A map with all available models with VCId as key.
     * @return A list with the messages, never <code>null</code>, the list is empty if no found problems.
     */
    public List<IStationComponentConfigurationNote> checkConfiguration(final Map<String, String> hmModelSourceModels);

    /** Get the category of the component. */
    public WorkflowComponentCategoryType getCategory();

    /**
     * Get the unique component class ID. This can be used to determine if a workflow
     * component needs to have its settings updated.
     * 
     * @return The component class ID.
     */
    public String getClassID();

    /** Get the client type name. */
    public String getClientTypeName();

    /**
     * Get the input connector UID.
     * 
     * @return The input connector UID.
     */
    public String getConnectorInputUID();

    /**
     * Get the model output connector UIDs. This method *must* return a list, even though the list is empty.
     * 
     * @return A list with connector UIDs for the output connectors.
     */
    public List<String> getConnectorOutputUIDs();

    /**
     * Get a custom description to identify 'well known' components that will have the same settings but slightly
     * different behaviour.
     * 
     * @return A custom description or <code>null</code> if none set.
     */
    public String getDescription();

    /**
     * Get the external tools needed to be executed by this component.
     * 
     * @return A list with all external tools all the names needed to be able to use this component.
     */
    public List<String> getExternalToolsNeeded();

    /**
     * These are the class IDs this component accepts.
     */
    public List<String> getSupportedClassIDs();

    /**
     * Get the temporary logger for the component. This should only be set at run time.
     * 
     * @return The temporary logger or <code>null</code> if none set.
     */
    public TemporaryLogger getTemporaryLogger();

    /**
     * Get the handler log util. This is used to create debug logs, the util can cleanup the folder on demand.
     * 
     * @return The handler log util or <code>null</code> if not set.
     */
    public IWComponentLogUtil getLogUtil();

    /**
     * Create a copy of the component model.
     *
     * @return The component model copy.
     */
    @Override
    public IWComponentModel createCopy() throws InstantiationException, IllegalAccessException, IOException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException;

    /**
     * Create a version copy of the component model.
     * 
     * @return The version copy.
     */
    @Override
    public IWComponentModel createVersion() throws InstantiationException, IllegalAccessException, IOException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException;

    /**
     * Set a custom description to identify 'well known' components that will have the same settings but slightly
     * different behaviour.
     * 
     * @param strDescription The custom description to set.
     */
    public void setDescription(final String strDescription);

    /**
     * Set the handler log util. This is used to create debug logs, the util can cleanup the folder on demand.
     * 
     * @param util The util to set.
     */
    public void setLogUtil(final IWComponentLogUtil util);

    /**
     * Set the temporary logger for the component. This should only be set at run time.
     * 
     * @param temporaryLogger The temporary logger to set.
     */
    public void setTemporaryLogger(final TemporaryLogger temporaryLogger);

    /** Get all child components. */
    public List<WorkflowComponentIDModel> childComponents();

    /* Get all possible errors. */
    public List<WorkflowRuntimeError> getPossibleErrors();

    /**
     * Create a HTML string of this component.
     * 
     * @return A HTML string that can be viewed in a HTML browser.
     */
    public String toHTMLString();

}
