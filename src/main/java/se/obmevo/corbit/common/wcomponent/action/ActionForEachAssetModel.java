package se.obmevo.corbit.common.wcomponent.action;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowComponentIDModel;
import se.obmevo.corbit.common.WorkflowMapModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.util.StringUtil;

/**
 * Action model that holds a workflow map of child components. The child components follow the
 * component IDs in the map, and the map is kept as XML in the P_WORKFLOW_MAP_XML property. The map
 * and its listeners are transient, so they are null after deserialization and are rebuilt on first
 * use by the lazy getters.
 */
public abstract class ActionForEachAssetModel extends AWorkflowActionModel
{
    private static final long serialVersionUID = 1L;
    /**
     * A listener that updates the xml-workflowMap property when the map in this
     * object has changed.
     * */
    private transient PropertyChangeListener mlistenerMapChange;
    /**
     * Key of the property that stores the map as XML. Setting this key through modelPropertySet
     * reloads the map from the stored value.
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
        return "system.action.forEachAsset";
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
        // Created once and then reused, so the same instance can be passed to
        // removePropertyChangeListener later. A fresh instance each time would not match, and the
        // old listener would stay registered.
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

    /**
     * Lazy loads the workflow map.
     *
     * @return The workflow map of this flow component.
     * */
    public WorkflowMapModel getWorkflowMap()
    {
        // The first access creates an empty map and attaches all three listeners. setWorkflowMap
        // attaches the same listener instances to a map set from outside.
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
            // The "LUT" listener is detached while the XML is loaded into the map, so the load
            // does not write the property back while it is still being set. It is attached again
            // after the children are added.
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

    /**
     * Sets the workflow map to use.
     *
     * @param map The map to use.
     * */
    public void setWorkflowMap(WorkflowMapModel map)
    {
        // Detach from the old map first, so its later events no longer change this model's
        // children or XML.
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
        // Children are rebuilt from the new map. A null map leaves no children, and the stored XML
        // is set to null below.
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
    public void setXML(Element elXML)
    {
        super.setXML(elXML);
    }

    @Override
    public boolean willRemoveOriginalItem()
    {
        return false;
    }
}
