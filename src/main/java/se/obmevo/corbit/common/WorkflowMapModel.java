/*
 * Holds a workflow map as model properties of a versioned model: a list of component ID entries
 * (VCID, VIID, type), a list of links between component connectors, and a layout XML string. The
 * constructor wires listeners for added and removed ID entries and, when the component utility
 * exists, a component manager listener that drops ID entries whose server component is removed.
 * checkModelPropertiesImpl moves values from older property keys to current ones, trims duplicate
 * INITIAL links and turns the deprecated integrated component list into ID entries. createListItem
 * and getPropertyListClass map each list key to its item type. Iterating methods lock the list
 * object returned by getWorkflowItemIDs or getWorkflowLinks.
 */
package se.obmevo.corbit.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.util.CorbitWorkflowComponentUtil;
import se.obmevo.core.AVersionModel;
import se.obmevo.core.LUtil;
import se.obmevo.core.ReadonlyList;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * Model access object for a map of Corbit workflow components that has links between their
 * graphical representations.
 * 
 */
public class WorkflowMapModel extends AVersionModel
{

	private static final long serialVersionUID = 1L;

	// Properties

	/** Workflow component ID list */
	public static final String P_WCMP_ID_LIST = "workflowComponentIDList";

	/** Workflow component link list */
	public static final String P_WCMP_LINK_LIST = "workflowComponentLinkList";

  /** Workflow component integrated list (deprecated) */
  public static final String P_WCMP_LIST_DEPRECATED = "workflowComponentList";
  
	// Members

	/** Worklfow component manager listener */
	private transient WComponentManagerListener mlistenerWComponentManager;

	/** Workflow component model added listener */
	private transient PropertyChangeListener mlistenerWCAdded;

	/** Workflow component removed listener */
	private transient PropertyChangeListener mlistenerWCRemoved;

	/** XML string with workflow GUI layout */
	public static final String P_WORKFLOW_LAYOUT_XML = "xml-workflowLayoutXML";

	/**
	 * Creates model access object for a map of Corbit workflow components that has links between their
	 * graphical representations.
	 */
	public WorkflowMapModel()
	{
		super();
    // The listeners are keyed on the list property name plus an -added or -removed suffix, for
    // example workflowComponentIDList-added, and their handlers cast the event's new value to
    // WorkflowComponentIDModel.
    addPropertyChangeListener(P_WCMP_ID_LIST + "-added", getListenerWCAdded());
    addPropertyChangeListener(P_WCMP_ID_LIST + "-removed", getListenerWCRemoved());
		// With no component utility, no manager listener is registered, so ID entries stay in the
		// map when their server component is removed.
		if (CorbitWorkflowComponentUtil.getWorkflowComponentUtil() != null)
		{
			CorbitWorkflowComponentUtil.getWorkflowComponentUtil().
        addWComponentManagerListener(getListenerWComponentManager());
		}
	}

	/**
	 * Adds external workflow component to list.
	 *
	 * @param strVCID of server component
	 * @param strVIID of component in instance of workflow
	 * @param strTypeID of workflow component
	 */
	public void addWorkflowItem(String strVCID, String strVIID, String strTypeID)
	{
		// Appends a new ID entry through the base list helper; an entry with an equal VIID already
		// in the list is not checked for here.
		addToList(P_WCMP_ID_LIST, new WorkflowComponentIDModel(strVCID, strVIID, strTypeID));
	}

	@Override
	protected void checkModelPropertiesImpl()
	{
		super.checkModelPropertiesImpl();
		String strOld = null;

    // Moves old list property key to new key
    strOld = getModelProperty("xml-list.workflowComponentList", "");
    // Each key migration copies the old value only when the new key is still empty, so a value
    // already under the new key wins; the old key is removed in both cases, which makes a second
    // call find nothing to move.
    if (strOld.length() > 0)
    {
      if (getModelProperty("xmllist-workflowComponentList", "").isEmpty())
      {
        setModelProperty("xmllist-workflowComponentList", strOld, false);
      }
      removeModelProperty("xml-list.workflowComponentList");
    }

    strOld = getModelProperty("xml-list.workflowComponentLinkList", "");
    if (strOld.length() > 0)
    {
      if (getModelProperty("xmllist-workflowComponentLinkList", "").isEmpty())
      {
        setModelProperty("xmllist-workflowComponentLinkList", strOld, false);
      }
      removeModelProperty("xml-list.workflowComponentLinkList");
    }

    strOld = getModelProperty("workflowLayoutXML", "");
    // Same pattern for the layout XML, moving the plain workflowLayoutXML key to
    // P_WORKFLOW_LAYOUT_XML.
    if (strOld != null && strOld.length() > 0)
    {
      if (getModelProperty(P_WORKFLOW_LAYOUT_XML, "").isEmpty())
      {
        setModelProperty(P_WORKFLOW_LAYOUT_XML, strOld, false);
      }
      removeModelProperty("workflowLayoutXML");
    }

    // The first link whose source connector is INITIAL is kept and every later one is collected;
    // for example, three INITIAL links leave exactly one after the removal below.
    boolean fHasInitial = false;
    List<WorkflowMapLinkModel> lstDelete = new ArrayList<WorkflowMapLinkModel>();
    for (WorkflowMapLinkModel link : getWorkflowLinks())
    {
      if ("INITIAL".equals(link.getSourceConnectorUID()))
      {
        if (fHasInitial)
        {
          // Multiple initial connectors
          lstDelete.add(link);
        }
        else
        {
          fHasInitial = true;
        }
      }
    }
    // Links are removed only after the loop, so the link list is not changed while it is being
    // walked.
    if (!lstDelete.isEmpty())
    {
      LUtil.log(Level.SEVERE, "Workflow map had multiple initial links, removes some");
      for (WorkflowMapLinkModel mod : lstDelete)
      {
        removeFromList(P_WCMP_LINK_LIST, mod);
      }
    }
    
    // Transfers old integrated component list to ID list
    if (!getModelProperty("xmllist-" + P_WCMP_LIST_DEPRECATED, "").isEmpty() &&
      getWorkflowItemIDs().isEmpty())
    {
      // Runs only when the deprecated list has stored XML and the ID list is still empty, so a map
      // that already has ID entries is not converted again; the deprecated property itself is not
      // removed on either path.
      try
      {
        // Each parsed item is cast to IWComponentModel and becomes an ID entry from its VCID, VIID
        // and class ID.
        List<Object> lstT = (List<Object>)createListFromElement(P_WCMP_LIST_DEPRECATED, 
          StringUtil.getXMLRootElement(getModelProperty("xmllist-" + P_WCMP_LIST_DEPRECATED, "")));
        // The component names are gathered into an HTML list that is logged as a collapsible block
        // after the transfer.
        StringBuffer strLog = new StringBuffer();
        strLog.append("<ul>");
        for (Object o : lstT)
        {
          strLog.append("<li>").
            append(((IWComponentModel)o).getName()).
            append("</li>");
          addWorkflowItem(((IWComponentModel)o).getVCID(),
            ((IWComponentModel)o).getVIID(),
            ((IWComponentModel)o).getClassID());
        }
        strLog.append("</ul>");
        LUtil.log(Level.INFO, 
          LogUtil.wrapCollapsible("Workflow map with old integrated list of components has transfered " +
            "to new ID map", strLog.toString()));
      }
      catch (XPathExpressionException | IllegalArgumentException | IOException e)
      {
        // A parse failure is only logged, leaving the ID list as it was before this block.
        LUtil.log(Level.SEVERE, "Workflow map could not create new workflow component list", e);
      }
    }

    strOld = null;
  }

  @SuppressWarnings("unchecked")
	@Override
	protected Object createListItem(String strKey, String strIdentifier)
	{
    // Returns an empty item of the type for the list key, for the base to fill; for the deprecated
    // list the identifier names the component the utility creates, and a creation failure or a
    // missing utility falls through to the base.
    if (P_WCMP_LINK_LIST.equals(strKey))
    {
      return new WorkflowMapLinkModel();
    }
    if (P_WCMP_ID_LIST.equals(strKey))
    {
      return new WorkflowComponentIDModel();
    }
    if (P_WCMP_LIST_DEPRECATED.equals(strKey) && 
      CorbitWorkflowComponentUtil.getWorkflowComponentUtil() != null)
    {
      try
      {
        return CorbitWorkflowComponentUtil.getWorkflowComponentUtil().createWComponent(strIdentifier);
      }
      catch (InstantiationException | IllegalAccessException | InvocationTargetException 
        | IllegalArgumentException | NoSuchMethodException | SecurityException e)
      {
        LUtil.log(Level.SEVERE, 
          "Could not create workflow component of identifier " + strIdentifier, e);
      }
    }
    return super.createListItem(strKey, strIdentifier);
  }

  /**
   * Provides change listener on added workflow components.
   */
  private PropertyChangeListener getListenerWCAdded()
  {
    // Created lazily because the listener fields are transient, so they are null after
    // deserialization until this is called again.
    if (mlistenerWCAdded == null)
    {
      mlistenerWCAdded = new PropertyChangeListener()
      {

        public void propertyChange(PropertyChangeEvent evt)
        {
          // The added entry is wrapped in a one-element list so wcAdded can take a list.
          wcAdded(Arrays.asList( new WorkflowComponentIDModel[]{(WorkflowComponentIDModel)evt.getNewValue()}));
        }
      };
    }
    return mlistenerWCAdded;
  }

  /**
   * Provides change listener on removed workflow components.
   */
  private PropertyChangeListener getListenerWCRemoved()
  {
    if (mlistenerWCRemoved == null)
    {
      mlistenerWCRemoved = new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent evt)
        {
          // The removed entry is read from the event's new value, not its old value.
          wcRemoved(Arrays.asList( new WorkflowComponentIDModel[]{(WorkflowComponentIDModel)evt.getNewValue()}));
        }
      };
    }
    return mlistenerWCRemoved;
  }

  /**
   * Provides change listener on changes for workflow component manager.
   */
  private WComponentManagerListener getListenerWComponentManager()
  {
    if (mlistenerWComponentManager == null)
    {
      mlistenerWComponentManager = new WComponentManagerListener()
      {

        // Only component removal is handled; class and component additions or changes are ignored.
        public void workflowComponentClassAdded(String strClassID)
        {
        }

        public void workflowComponentAdded(IWComponentModel mod)
        {
        }

        public void workflowComponentChanged(IWComponentModel mod)
        {
        }

        public void workflowComponentClassRemoved(String strClassID)
        {
        }

        public void workflowComponentRemoved(IWComponentModel mod)
        {
          // Matches on VCID, so every ID entry of the removed server component goes, for example
          // two instances with different VIIDs but the same VCID. Entries are collected under the
          // lock and removed after it, so the list is not changed during iteration.
          List<WorkflowComponentIDModel> lstRemove = new ArrayList<WorkflowComponentIDModel>();
          synchronized (getWorkflowItemIDs())
          {
            for (WorkflowComponentIDModel wc : getWorkflowItemIDs())
            {
              if (wc.getVCID().equals(mod.getVCID()))
              {
                lstRemove.add(wc);
              }
            }
          }
          for (WorkflowComponentIDModel modT : lstRemove)
          {
            removeFromList(P_WCMP_ID_LIST, modT);
          }
        }
      };
    }
    return mlistenerWComponentManager;
  }

  @Override
  protected String getListItemIdentifier(String strKey, Object item)
  {
    return super.getListItemIdentifier(strKey, item);
  }

  @Override
  protected Class<?> getPropertyListClass(String strKey)
  {
    // Gives the item class for each list key and must stay in step with createListItem.
    if (P_WCMP_LINK_LIST.equals(strKey))
    {
      return WorkflowMapLinkModel.class;
    }
    if (P_WCMP_ID_LIST.equals(strKey))
    {
      return WorkflowComponentIDModel.class;
    }
    if (P_WCMP_LIST_DEPRECATED.equals(strKey))
    {
      return IWComponentModel.class;
    }
    return super.getPropertyListClass(strKey);
	}

  /**
   * Gets server model of local model.
   */
  protected IWComponentModel getServerModel(IWComponentModel mod)
  {
    // Looks the server model up by the local model's VCID; the result is null when the utility is
    // absent or has no model with that VCID.
    IWComponentModel modServer = (CorbitWorkflowComponentUtil.getWorkflowComponentUtil() == null ? null :
      CorbitWorkflowComponentUtil.getWorkflowComponentUtil().getModelWithVCID(mod.getVCID()));
    if (modServer == null)
    {
      return null;
    }
    return modServer;
  }

  /** @see #P_WCMP_ID_LIST */
	@SuppressWarnings("unchecked")
  public ReadonlyList<WorkflowComponentIDModel> getWorkflowItemIDs()
	{
		return (ReadonlyList<WorkflowComponentIDModel>)getList(P_WCMP_ID_LIST);
	}

  /**
   * @return workflow map layout XML string
   */
  public String getWorkflowMapLayoutXML()
  {
    // Returns an empty string when no layout has been set.
    return getModelProperty(P_WORKFLOW_LAYOUT_XML, "");
  }

  @SuppressWarnings("unchecked")
  public ReadonlyList<WorkflowMapLinkModel> getWorkflowLinks()
	{
		return (ReadonlyList<WorkflowMapLinkModel>)getList(P_WCMP_LINK_LIST);
	}

  /**
   * Checks if workflow item exists in workflow map.
   *
   * @param strVCID of workflow component
   * @return true of component is found
   */
  public boolean hasComponentWithVCID(String strVCID)
  {
    // Holds the ID list lock for the whole scan and returns at the first entry with an equal VCID.
    synchronized (getWorkflowItemIDs())
    {
      for (WorkflowComponentIDModel item : getWorkflowItemIDs())
      {
        if (item.getVCID().equals(strVCID))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Removes all workflow components with provided instance id (VIID).
   *
   * @param strVIID of instance to remove
   */
  public void removeWorkflowItemWithVIID(String strVIID)
  {
    // Collects the ID entries with the given VIID and every link with that VIID at either end,
    // then removes both sets, all under the ID list lock; links are matched even when no ID entry
    // has that VIID.
    List<WorkflowComponentIDModel> lstData = new ArrayList<WorkflowComponentIDModel>();
    List<WorkflowMapLinkModel> lstLink = new ArrayList<WorkflowMapLinkModel>();
    synchronized (getWorkflowItemIDs())
    {
      for (WorkflowComponentIDModel item : getWorkflowItemIDs())
      {
        if (item.getVIID().equals(strVIID))
        {
          lstData.add(item);
        }
      }
      for (WorkflowMapLinkModel link : getWorkflowLinks())
      {
        if (link.getSourceComponentVIID().equals(strVIID) ||
          link.getDestinationComponentVIID().equals(strVIID))
        {
          lstLink.add(link);
        }
      }

      for (WorkflowComponentIDModel item : lstData)
      {
        removeFromList(P_WCMP_ID_LIST, item);
      }
      for (WorkflowMapLinkModel link : lstLink)
      {
        removeFromList(P_WCMP_LINK_LIST, link);
      }
    }
    lstData = null;
    lstLink = null;
  }

  /**
   * Update workflow map layout XML.
   *
   * @param strLayoutXML is new layout for workflow map
   */
	public void setWorkflowLayoutXML(String strLayoutXML)
	{
		setModelProperty(P_WORKFLOW_LAYOUT_XML, strLayoutXML, false);
	}

	/**
   * Update workflow map layout XML. It is first transformed to string that can be used as a model
   * property value.
   *
   * @param elLayout is new layout for workflow map
   */
  public void setWorkflowLayoutXML(Element elLayout)
  {
    try
    {
      // The base turns the element into a string value; a TransformerException is printed to
      // standard error rather than passed to the caller.
      setModelProperty(P_WORKFLOW_LAYOUT_XML, elLayout, false);
    }
    catch (TransformerException e)
    {
      e.printStackTrace();
    }
  }

	@Override
	public String toString()
	{
		// The dump still includes the deprecated integrated list so unconverted maps can be
		// inspected next to the ID entries.
		@SuppressWarnings("unchecked")
		ReadonlyList<IWComponentModel> lstComponents = (ReadonlyList<IWComponentModel>)getList(P_WCMP_LIST_DEPRECATED);
		StringBuffer sb = new StringBuffer();
		sb.append("WorkflowMap #" + hashCode() + " [");
		sb.append("\n---Internal Components (deprecated)---");
		for (IWComponentModel cmp : lstComponents)
		{
			sb.append("\n\t * ").append(cmp.getName());
			sb.append("\n\t\t{").append(cmp.toString()).append("}");
		}
		sb.append("\n---Component ID Map---");
		for (WorkflowComponentIDModel wcid : getWorkflowItemIDs())
		{
			sb.append("\n\t * VCID ").append(wcid.getVCID()).append("\tVIID ").append(wcid.getVIID());
		}
		sb.append("\n---Links---");
		// Only the link loop holds a lock, on the list object returned by getWorkflowLinks; the ID
		// entry loop above reads without one.
		synchronized (getWorkflowLinks())
		{
			for (WorkflowMapLinkModel mod : getWorkflowLinks())
			{
				sb.append("\n\t").append(mod.getSourceConnectorUID()).append(" [").append(
					mod.getSourceComponentVIID()).append("]").
          append(" -> ").
          append(mod.getDestinationConnectorUID()).append("\u00a0[").append(
            mod.getDestinationComponentVIID()).append("]");
			}
		}
		sb.append("\n---XML---");
		// The layout XML is escaped before being appended, so the dump shows the markup as text.
		sb.append("\n\t").append(LUtil.xmlEscape(getWorkflowMapLayoutXML(), false));
		sb.append("\n]");
		return sb.toString();
	}

  protected final void wcAdded(List<? extends WorkflowComponentIDModel> lstData)
  {
  }

  /**
   * Only logs each removed entry at FINER level; subclasses may override it to react to removals.
   */
  protected void wcRemoved(List<? extends WorkflowComponentIDModel> lstData)
  {
    for (WorkflowComponentIDModel wc : lstData)
    {
      log(Level.FINER, "Removes component with VIID " +
        wc.getVIID() + " and VCID " + wc.getVCID());
    }
  }
}
