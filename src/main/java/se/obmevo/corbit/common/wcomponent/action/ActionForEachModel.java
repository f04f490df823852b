package se.obmevo.corbit.common.wcomponent.action;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowComponentIDModel;
import se.obmevo.corbit.common.WorkflowMapHolder;
import se.obmevo.corbit.common.WorkflowMapModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.util.StringUtil;

/**
 * Action model for iterating over an input value. The value, delimiter and bucket are plain string
 * properties. It also holds a workflow map whose component IDs the child components follow, kept
 * as XML in P_WORKFLOW_MAP_XML. The map and listeners are transient and are rebuilt lazily after
 * deserialization.
 */
public abstract class ActionForEachModel extends AWorkflowActionModel
        implements WorkflowMapHolder
{
    private static final long serialVersionUID = 1L;
    /**
     * A listener that updates the xml-workflowMap property when the map in this
     * object has changed.
     * */
    private transient PropertyChangeListener mlistenerMapChange;
    public static final String P_VALUE = "value";
    public static final String P_DELIMITER = "delimiter";
    public static final String P_BUCKET = "bucket";
    /**
     * Setting this key through modelPropertySet reloads the map from the stored XML.
     */
    public static final String P_WORKFLOW_MAP_XML = "xml-workflowMap";
    /**
     * The workflow map of this flow container.
     * */
    private transient WorkflowMapModel mpropWorkflowMap;
    /**
     * A listener that adds WorkflowComponentIDModels for component added to the
     * workflow. Added to workflow map when it is set.
     * */
    private transient PropertyChangeListener mlistenerChildAdded;
    /**
     * A listener that removes WorkflowComponentIDModels for components removed
     * from the flow. Added to workflow map when it is set.
     * */
    private transient PropertyChangeListener mlistenerChildRemoved;

    @Override
    public void createPossibleErrors(List<WorkflowRuntimeError> lst)
    {
        lst.add(WorkflowRuntimeError.ALL);
        lst.add(WorkflowRuntimeError.FIRST_ERROR);
        lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
        lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
    }

    @Override
    public String getClassID()
    {
        return "system.action.forEach";
    }

    public String getDelimiter()
    {
        // Unset gives an empty string, never null.
        return getModelProperty(P_DELIMITER, "");
    }

    public String getInputValue()
    {
        return getModelProperty(P_VALUE, "");
    }

    public String getIteratorBucket()
    {
        return getModelProperty(P_BUCKET, "");
    }

    /**
     * Gets a listener that adds child components when they are added to the
     * workflow map. Creates the listener if it has not been created yet.
     *
     * @return A listener that adds child components when they are added to the
     * workflow map.
     * */
    private PropertyChangeListener getListenerChildAdded()
    {
        // Kept as a single instance, so removePropertyChangeListener in setWorkflowMap finds the
        // listener that was added.
        if (mlistenerChildAdded == null)
        {
            mlistenerChildAdded = new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    addChildComponent((WorkflowComponentIDModel) evt
                            .getNewValue());
                }
            };
        }
        return mlistenerChildAdded;
    }

    /**
     * Gets a listener that removes child components when they are removed from
     * the workflow map. Creates the listener if it has not been created yet.
     *
     * @return A listener that removes child components when they are removed
     * from the workflow map.
     * */
    private PropertyChangeListener getListenerChildRemoved()
    {
        if (mlistenerChildRemoved == null)
        {
            mlistenerChildRemoved = new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    removeChildComponent((WorkflowComponentIDModel) evt
                            .getNewValue());
                }
            };
        }
        return mlistenerChildRemoved;
    }

    /**
     * Gets a listener that is notified when there is a change in the workflow
     * map.
     *
     * @return A listener that is notified when there is a change in the
     * workflow map.
     * */
    private PropertyChangeListener getListenerMapChange()
    {
        if (mlistenerMapChange == null)
        {
            mlistenerMapChange = new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    // Writes the whole map back as XML on every "LUT" change.
                    storeWorkflowMapXML();
                }
            };
        }
        return mlistenerMapChange;
    }

    @Override
    public WorkflowMapModel getWorkflowMap()
    {
        // The first access creates an empty map with all three listeners attached.
        if (mpropWorkflowMap == null)
        {
            mpropWorkflowMap = new WorkflowMapModel();
            mpropWorkflowMap.addPropertyChangeListener(
                    "LUT", getListenerMapChange());
            mpropWorkflowMap.addPropertyChangeListener(
                    "workflowComponentIDList-added",
                    getListenerChildAdded());
            mpropWorkflowMap.addPropertyChangeListener(
                    "workflowComponentIDList-removed",
                    getListenerChildRemoved());
        }
        return mpropWorkflowMap;
    }

    @Override
    protected void modelPropertySet(String strKey, String strValue,
            boolean fMoreUpdates)
    {
        super.modelPropertySet(strKey, strValue, fMoreUpdates);
        if (P_WORKFLOW_MAP_XML.equals(strKey) && !isIgnorePropertySet(strKey))
        {
            // The "LUT" listener is detached while loading, so filling the map from this XML does
            // not set the same property again from inside this call. It is attached again at the
            // end.
            getWorkflowMap().removePropertyChangeListener(
                    "LUT", getListenerMapChange());
            try
            {
                // If the XML cannot be read, the map keeps its earlier content and the loop below
                // still runs over it.
                getWorkflowMap().setXML(StringUtil.getXMLRootElement(strValue));
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            for (WorkflowComponentIDModel mod : getWorkflowMap()
                    .getWorkflowItemIDs())
            {
                addChildComponent(mod);
            }
            getWorkflowMap().addPropertyChangeListener(
                    "LUT", getListenerMapChange());
        }
    }

    public void setDelimiter(String str)
    {
        setModelProperty(P_DELIMITER, str, false);
    }

    public void setInputValue(String str)
    {
        setModelProperty(P_VALUE, str, false);
    }

    public void setIteratorBucket(String str)
    {
        setModelProperty(P_BUCKET, str, false);
    }

    @Override
    public void setWorkflowMap(WorkflowMapModel map)
    {
        // Listeners come off the old map before it is replaced, so it stops driving this model.
        if (mpropWorkflowMap != null)
        {
            mpropWorkflowMap.removePropertyChangeListener(
                    "LUT", getListenerMapChange());
            mpropWorkflowMap.removePropertyChangeListener(
                    "workflowComponentIDList-added",
                    getListenerChildAdded());
            mpropWorkflowMap.removePropertyChangeListener(
                    "workflowComponentIDList-removed",
                    getListenerChildRemoved());
        }
        mpropWorkflowMap = map;
        // Children are rebuilt only from the new map. With a null map none remain, and the XML
        // property is set to null.
        childComponents().clear();
        if (mpropWorkflowMap != null)
        {
            mpropWorkflowMap.addPropertyChangeListener(
                    "LUT", getListenerMapChange());
            mpropWorkflowMap.addPropertyChangeListener(
                    "workflowComponentIDList-added",
                    getListenerChildAdded());
            mpropWorkflowMap.addPropertyChangeListener(
                    "workflowComponentIDList-removed",
                    getListenerChildRemoved());
            for (WorkflowComponentIDModel mod : mpropWorkflowMap
                    .getWorkflowItemIDs())
            {
                addChildComponent(mod);
            }
        }
        storeWorkflowMapXML();
    }

    /**
     * Stores the workflow map, or null, as XML. modelPropertySet skips this write, so the
     * children are not added again. A failure only prints the stack trace, and the property
     * keeps its previous value.
     * */
    private void storeWorkflowMapXML()
    {
        setIgnorePropertySet(P_WORKFLOW_MAP_XML, true);
        try
        {
            setModelProperty(P_WORKFLOW_MAP_XML,
                    mpropWorkflowMap == null ? null : mpropWorkflowMap.toXML(),
                    false);
        } catch (TransformerException | IOException e)
        {
            e.printStackTrace();
        } finally
        {
            setIgnorePropertySet(P_WORKFLOW_MAP_XML, false);
        }
    }

    @Override
    public boolean willRemoveOriginalItem()
    {
        return false;
    }
}
