/*
 * Keeps a workflow's settings as string model properties on top of AGeneralTransferModel, along
 * with a list of key/value buckets and a lazily created WorkflowMapModel whose XML is mirrored
 * into the "xml-workflowMap" property. Syncing runs both ways through that property. When the map
 * fires a "LUT" change, the listener writes the map's XML into the property with ignoring switched
 * on, so modelPropertySet does not reload it. When the property is set from elsewhere,
 * modelPropertySet detaches the listener, reloads the map from the XML and reattaches it.
 * checkModelPropertiesImpl moves values stored under older keys to the current keys or into the
 * map. Booleans are stored as "true"/"false" and numbers as decimal strings, and both are parsed
 * again on every read.
 */
package se.obmevo.corbit.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.bucket.BucketString;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.core.LUtil;
import se.obmevo.core.ReadonlyList;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.core.layout.LayoutToggleSwitchModel;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * Workflow model implementing workflow store.
 */
@SuppressWarnings("serial")
public class WorkflowSetupModel extends AGeneralTransferModel implements IWorkflowSetupModel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Workflow specific inputs for cmp manipulation
	 */
	public static final String INPUT_KEY_ACTIVATE_ON_START = "workflow.activateOnStart";
	public static final String INPUT_KEY_USE_CACHE = "workflow.useCache";

	/**
	 * Fields
	 */
	public static final String P_PREFERRED_AUTO_ACTIVATE = "preferredAutoActivate";
	public static final String P_AUTO_ACTIVATE = "autoActivate";
	public static final String P_BUCKET_LIST = "bucketList";
	public static final String P_DATABASE_DELETED = "databaseDeleted";
	public static final String P_DATABASE_ID = "databaseID";
	public static final String P_MAX_CONCURRENT_HANDLING = "maxConcurrentHandling";
	public static final String P_TRACK_STATE = "trackState";
	public static final String P_SUSPENSION_COUNT_BEFORE_FAILURE = "suspensionCountBeforeFailure";
	/**
	 * Value is in milliseconds; older data stored seconds under "suspensionTimeout", which
	 * checkModelPropertiesImpl converts.
	 */
	public static final String P_SUSPENSION_TIMEOUT = "suspensionTimeoutMS";
	public static final String P_USE_CACHE = "useCache";
	/**
	 * Holds the serialized workflow map; a write to this key reloads the map unless ignoring is
	 * switched on for it.
	 */
	public static final String P_WORKFLOW_MAP_XML = "xml-workflowMap";

	/** Workflow map model */
	private transient WorkflowMapModel mpropWorkflowMap;

	/**
	 * Created once by getListenerMapChange, so the same instance can be removed from and re-added
	 * to a map.
	 */
	private transient PropertyChangeListener mlistenerMapChange;

	/**
	 * CTor
	 */
	public WorkflowSetupModel()
	{
	}

	/**
	 * Handling component change
	 */
	@Override
	public void applyTransferChange(final ILayoutComponent<? extends ILayoutComponentModel> cmp)
	{
		super.applyTransferChange(cmp);
		final String strRefUID = cmp.getLayoutModel().getInputReferenceUID();
		// The input reference UID picks the target: "bucket.<n>" edits the bucket at index n (e.g.
		// "bucket.2" gives index 2), the two workflow input keys set auto-activation and cache
		// use, and any other UID changes nothing here.
		if (strRefUID.startsWith("bucket."))
		{
			/* Apply the edited bucket value back to the setup model */
			final int iIndex = Integer.parseInt(strRefUID.substring("bucket.".length()));
			WorkflowBucketModel mod = getBucketItems().get(iIndex);
			// A bucket input must be a LayoutTextFieldModel, otherwise the cast throws
			// ClassCastException; its text replaces the bucket value as a BucketString.
			mod.setValue(new BucketString(((LayoutTextFieldModel) cmp.getLayoutModel()).getText()));
			// The item is changed in place and then stored again at the same index through
			// setListItem.
			setListItem(P_BUCKET_LIST, iIndex, mod);
		}
		else
		{
			switch (strRefUID)
			{
			case INPUT_KEY_ACTIVATE_ON_START:
				// Both toggle inputs must be LayoutToggleSwitchModel; the selected state goes
				// straight to the matching setter.
				setAutoActivate(((LayoutToggleSwitchModel) cmp.getLayoutModel()).isSelected());
				break ;
			case INPUT_KEY_USE_CACHE:
				setUsingCache(((LayoutToggleSwitchModel) cmp.getLayoutModel()).isSelected());
				break ;
			default:
				break ;
			}
		}
	}

	/**
	 * Make sure old workflows are updated
	 */
	@Override
	protected void checkModelPropertiesImpl()
	{
		// Each legacy key is read with an empty default, so a missing or empty old value skips its
		// block. After migration the old key is removed, so running this again does nothing for
		// that key.
		super.checkModelPropertiesImpl();
		String strOld = null;

		// Old bucket list key moved to the current list key
		strOld = getModelProperty("xml-list.bucketList", "");
		if (strOld.length() > 0)
		{
			// A value already stored under the current key wins; the old value is dropped either
			// way.
			if (getModelProperty("xmllist-bucketList", "").isEmpty())
			{
				setModelProperty("xmllist-bucketList", strOld, false);
			}
			removeModelProperty("xml-list.bucketList");
		}
		// Stored suspension timeout in seconds
		strOld = getModelProperty("suspensionTimeout", "");
		if (strOld.length() > 0)
		{
			// Seconds become milliseconds, e.g. "30" becomes 30000. A non-numeric value throws
			// NumberFormatException before the old key is removed.
			setSuspensionTimeout(Integer.parseInt(strOld) * 1000);
			removeModelProperty("suspensionTimeout");
		}
		// Stored buckets in list with and without namespaces, making sure it's converted to new model properties
		strOld = getModelProperty("workflowBucketList", "");
		if (strOld.length() > 0)
		{
			Element elRoot = null;
			NodeList lstItem = null;
			Element elRootTmp = null;
			WorkflowBucketModel bucket = null;
			try
			{
				// Selects every workflowBucket element anywhere in the old XML. If parsing fails,
				// lstItem stays null, the loop runs zero times, and the old key is still removed.
				elRoot = StringUtil.getXMLRootElement(strOld);
				lstItem = (NodeList) LUtil.getXPathResult(elRoot, "//workflowBucket", null, XPathConstants.NODESET);
			}
			catch (IOException | XPathExpressionException | IllegalArgumentException e)
			{
				log(Level.SEVERE, "Could not convert bucket", e);
			}
			int iM = lstItem == null ? 0 : lstItem.getLength();
			for (int i = 0; i < iM; i++)
			{
				elRootTmp = (Element) lstItem.item(i);
				bucket = new WorkflowBucketModel();
				try
				{
					// The key and value child texts of each element become one appended bucket; an
					// element that fails is logged and skipped.
					bucket.setKey((String) LUtil.getXPathResult(elRootTmp, "./key", null, XPathConstants.STRING));
					bucket.setValue(new BucketString((String) LUtil.getXPathResult(elRootTmp, "./value", null, XPathConstants.STRING)));
					addToList(P_BUCKET_LIST, bucket);
				}
				catch (XPathExpressionException | IllegalArgumentException e)
				{
					log(Level.SEVERE, "Could not convert bucket", e);
				}
			}
			elRoot = null;
			lstItem = null;
			elRootTmp = null;
			bucket = null;
			removeModelProperty("workflowBucketList");
		}
		// Old component and link lists moved to the workflow map
		strOld = getModelProperty("xml.list.workflowComponentList", "");
		if (strOld != null && strOld.length() > 0)
		{
			// Component and link lists under either older spelling go into the map's own
			// properties only while the map has none. If both spellings exist, the dotted one
			// comes first and wins, and the second is just removed.
			if (getWorkflowMap().getModelProperty("xmllist-workflowComponentList", "").isEmpty())
			{
				getWorkflowMap().setModelProperty("xmllist-workflowComponentList", strOld, false);
			}
			removeModelProperty("xml.list.workflowComponentList");
		}
		strOld = getModelProperty("xml-list.workflowComponentList", "");
		if (strOld != null && strOld.length() > 0)
		{
			if (getWorkflowMap().getModelProperty("xmllist-workflowComponentList", "").isEmpty())
			{
				getWorkflowMap().setModelProperty("xmllist-workflowComponentList", strOld, false);
			}
			removeModelProperty("xml-list.workflowComponentList");
		}
		strOld = getModelProperty("xml.list.workflowComponentLinkList", "");
		if (strOld != null && strOld.length() > 0)
		{
			if (getWorkflowMap().getModelProperty("xmllist-workflowComponentLinkList", "").isEmpty())
			{
				getWorkflowMap().setModelProperty("xmllist-workflowComponentLinkList", strOld, false);
			}
			removeModelProperty("xml.list.workflowComponentLinkList");
		}
		strOld = getModelProperty("xml-list.workflowComponentLinkList", "");
		if (strOld != null && strOld.length() > 0)
		{
			if (getWorkflowMap().getModelProperty("xmllist-workflowComponentLinkList", "").isEmpty())
			{
				getWorkflowMap().setModelProperty("xmllist-workflowComponentLinkList", strOld, false);
			}
			removeModelProperty("xml-list.workflowComponentLinkList");
		}
		// Make sure layout is stored under workflow map once
		strOld = getModelProperty("workflowLayoutXML", "");
		if (strOld != null && strOld.length() > 0)
		{
			// Layout is handed to the map without any emptiness check, so if both old layout keys
			// exist, the "xml.workflowLayoutXML" value is applied last.
			getWorkflowMap().setWorkflowLayoutXML(strOld);
			removeModelProperty("workflowLayoutXML");
		}
		strOld = getModelProperty("xml.workflowLayoutXML", "");
		if (strOld != null && strOld.length() > 0)
		{
			getWorkflowMap().setWorkflowLayoutXML(strOld);
			removeModelProperty("xml.workflowLayoutXML");
		}
		strOld = null;
	}

	@Override
	protected Object createListItem(final String strKey, final String strIdentifier)
	{
		// Bucket list entries are rebuilt as WorkflowBucketModel; other list keys go to the
		// superclass.
		if (P_BUCKET_LIST.equals(strKey)) { return new WorkflowBucketModel(); }
		return super.createListItem(strKey, strIdentifier);
	}

	/**
	 * Getting buckets
	 */
	@SuppressWarnings("unchecked")
	public ReadonlyList<WorkflowBucketModel> getBucketItems()
	{
		return (ReadonlyList<WorkflowBucketModel>) getList(P_BUCKET_LIST);
	}

	/**
	 * Getting database ID from string
	 */
	@Override
	public int getDatabaseID()
	{
		// Falls back to -1 when unset; a stored non-numeric string throws NumberFormatException.
		return Integer.parseInt(getModelProperty(P_DATABASE_ID, "-1"));
	}

	private PropertyChangeListener getListenerMapChange()
	{
		if (mlistenerMapChange == null)
		{
			// The single listener copies the map's current XML into P_WORKFLOW_MAP_XML after each
			// "LUT" change on the map.
			mlistenerMapChange = new PropertyChangeListener()
			{
				@Override
				public void propertyChange(final PropertyChangeEvent evt)
				{
					// modelPropertySet skips this write, as the map already holds it.
					setIgnorePropertySet(P_WORKFLOW_MAP_XML, true);
					try
					{
						setModelProperty(P_WORKFLOW_MAP_XML, getWorkflowMap().toXML(), false);
					}
					catch (TransformerException | IOException e)
					{
						// If serializing fails, the property keeps its previous XML.
						e.printStackTrace();
					}
					finally
					{
						// Reset in finally so later outside writes still reload the map, even
						// after an exception.
						setIgnorePropertySet(P_WORKFLOW_MAP_XML, false);
					}
				}
			};
		}
		return mlistenerMapChange;
	}

	@Override
	protected String getListItemIdentifier(final String strKey, final Object item)
	{
		// Bucket items carry no identifier and always get an empty string.
		if (P_BUCKET_LIST.equals(strKey)) { return ""; }
		return super.getListItemIdentifier(strKey, item);
	}

	/**
	 * Getting max concurrent handling
	 */
	@Override
	public int getMaxConcurrentHandling()
	{
		// Falls back to 1 when unset.
		return Integer.parseInt(getModelProperty(P_MAX_CONCURRENT_HANDLING, "1"));
	}

	@Override
	protected Class<?> getPropertyListClass(final String strKey)
	{
		if (P_BUCKET_LIST.equals(strKey)) { return WorkflowBucketModel.class; }
		return super.getPropertyListClass(strKey);
	}

	@Override
	public int getSuspensionCountBeforeFailure()
	{
		// Falls back to -1 when unset.
		return Integer.parseInt(getModelProperty(P_SUSPENSION_COUNT_BEFORE_FAILURE, "-1"));
	}

	@Override
	public long getSuspensionTimeout()
	{
		// Falls back to 30000 ms when unset.
		return Long.parseLong(getModelProperty(P_SUSPENSION_TIMEOUT, "30000"));
	}

	/**
	 * Getting workflow bucket
	 */
	@Override
	public IBucketItem getWorkflowBucket(final String strKey)
	{
		// Locks on the bucket list object, the same lock setWorkflowBucket takes, and returns the
		// value of the first entry whose key matches, or null when none matches.
		synchronized (getWorkflowBuckets())
		{
			for (final WorkflowBucketModel entry : getWorkflowBuckets())
			{
				if (entry.getKey().equals(strKey)) { return entry.getValue(); }
			}
		}
		return null;
	}

	/**
	 * Getting buckets
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ReadonlyList<WorkflowBucketModel> getWorkflowBuckets()
	{
		return (ReadonlyList<WorkflowBucketModel>) getList(P_BUCKET_LIST);
	}

	@Override
	public WorkflowMapModel getWorkflowMap()
	{
		// Created on first use, with the shared listener attached for "LUT" changes.
		if (mpropWorkflowMap == null)
		{
			mpropWorkflowMap = new WorkflowMapModel();
			mpropWorkflowMap.addPropertyChangeListener("LUT", getListenerMapChange());
		}
		return mpropWorkflowMap;
	}

	/**
	 * Check if is containing component with VCID
	 */
	@Override
	public boolean hasComponentWithVCID(final String strVCID)
	{
		if (getWorkflowMap().hasComponentWithVCID(strVCID)) { return true; }
		return false;
	}

	/**
	 * Is auto activation of workflow at server start.
	 */
	@Override
	public boolean isAutoActivate()
	{
		// Only the exact string "true" counts as enabled; any other stored text reads as false.
		return "true".equals(getModelProperty(P_AUTO_ACTIVATE, "false"));
	}

	/**
	 * Getting is deleted
	 */
	@Override
	public boolean isDatabaseDeleted()
	{
		return "true".equals(getModelProperty(P_DATABASE_DELETED, "false"));
	}

	/**
	 * Is indicated as preferred auto start.
	 */
	public boolean isPreferredAutoActivate()
	{
		return "true".equals(getModelProperty(P_PREFERRED_AUTO_ACTIVATE, "false"));
	}

	/**
	 * Check to track internal state
	 */
	@Override
	public boolean isTrackingInternalState()
	{
		return "true".equals(getModelProperty(P_TRACK_STATE, "false"));
	}

	/**
	 * Check using cache or not
	 */
	@Override
	public boolean isUsingCache()
	{
		return "true".equals(getModelProperty(P_USE_CACHE, "false"));
	}

	/**
	 * Reloading the workflow map when its XML is set
	 */
	@Override
	protected void modelPropertySet(final String strKey, final String strValue, final boolean fMoreUpdates)
	{
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
		// Only outside writes to the map XML reload the map; the listener's own writes are flagged
		// as ignored.
		if (P_WORKFLOW_MAP_XML.equals(strKey) && !isIgnorePropertySet(strKey))
		{
			// Detaching while setXML runs keeps any "LUT" events it fires from writing the
			// property back during the reload.
			getWorkflowMap().removePropertyChangeListener("LUT", getListenerMapChange());
			try
			{
				getWorkflowMap().setXML(StringUtil.getXMLRootElement(strValue));
			}
			catch (final Exception e)
			{
				// A bad XML string is logged together with its content, and the listener is still
				// reattached below.
				LUtil.log(Level.SEVERE, LogUtil.wrapCollapsible("Could not set XML in workflow map", strValue, e));
			}
			getWorkflowMap().addPropertyChangeListener("LUT", getListenerMapChange());
		}
	}

	/**
	 * Is auto activation of workflow at server start.
	 */
	@Override
	public void setAutoActivate(final boolean fAuto)
	{
		setModelProperty(P_AUTO_ACTIVATE, fAuto ? "true" : "false", false);
	}

	/**
	 * Setting is deleted
	 */
	@Override
	public void setDatabaseDeleted(final boolean fDeleted)
	{
		setModelProperty(P_DATABASE_DELETED, fDeleted ? "true" : "false", false);
	}

	/**
	 * Setting database ID in string
	 */
	@Override
	public void setDatabaseID(final int iID)
	{
		// Negative IDs are passed as null instead of a number.
		setModelProperty(P_DATABASE_ID, iID < 0 ? null : "" + iID, false);
	}

	/**
	 * Setting max concurrent handling
	 */
	@Override
	public void setMaxConcurrentHandling(final int i)
	{
		setModelProperty(P_MAX_CONCURRENT_HANDLING, "" + i, false);
	}

	/**
	 * Is indicating workflow as preferred auto start
	 */
	public void setPreferredAutoActivate(final boolean fAuto)
	{
		setModelProperty(P_PREFERRED_AUTO_ACTIVATE, fAuto ? "true" : "false", false);
	}

	/**
	 * Setting suspension count before failure
	 */
	@Override
	public void setSuspensionCountBeforeFailure(final int iTimes)
	{
		setModelProperty(P_SUSPENSION_COUNT_BEFORE_FAILURE, "" + iTimes, false);
	}

	/**
	 * Setting suspension timeout in milliseconds, negative clears it
	 */
	@Override
	public void setSuspensionTimeout(final long lTime)
	{
		// Negative times are passed as null instead of a number.
		setModelProperty(P_SUSPENSION_TIMEOUT, lTime < 0 ? null : "" + lTime, false);
	}

	/**
	 * Setting track internal state
	 */
	@Override
	public void setTrackingInternalState(final boolean fTrack)
	{
		setModelProperty(P_TRACK_STATE, fTrack ? "true" : "false", false);
	}

	/**
	 * Setting using cache or not
	 */
	@Override
	public void setUsingCache(final boolean fCache)
	{
		setModelProperty(P_USE_CACHE, fCache ? "true" : "false", false);
	}

	/**
	 * Setting workflow bucket
	 */
	@Override
	public void setWorkflowBucket(final String strKey, final IBucketItem value)
	{
		final IBucketItem valueOld = getWorkflowBucket(strKey);
		// Nothing changes when the value is unchanged: both null, or equal by equals.
		if (value == null && valueOld == null) { return ; }
		if (value != null && value.equals(valueOld)) { return ; }
		// Walks the list, counting past entries whose key differs, e.g. keys [a, b, c] and "c"
		// give index 2. The first match is removed when the value is null, or updated and stored
		// back at its index. With no match, a non-null value is appended as a new bucket and a
		// null value does nothing.
		synchronized (getWorkflowBuckets())
		{
			boolean fHandled = false;
			int iIndex = 0;
			for (final WorkflowBucketModel entry : getWorkflowBuckets())
			{
				if (!entry.getKey().equals(strKey))
				{
					iIndex ++;
				}
				else
				{
					if (value == null)
					{
						removeFromList(P_BUCKET_LIST, entry);
					}
					else
					{
						entry.setValue(value);
						setListItem(P_BUCKET_LIST, iIndex, entry);
					}
					fHandled = true;
					break ;
				}
			}
			if (!fHandled && value != null)
			{
				addToList(P_BUCKET_LIST, new WorkflowBucketModel(strKey, value));
			}
		}
	}

	/**
	 * Storing XML
	 */
	@Override
	public void setWorkflowMap(final WorkflowMapModel map)
	{
		// Moves the single listener from the old map to the new one before storing the new map's
		// XML, or null when map is null.
		if (mpropWorkflowMap != null)
		{
			mpropWorkflowMap.removePropertyChangeListener("LUT", getListenerMapChange());
		}
		mpropWorkflowMap = map;
		if (mpropWorkflowMap != null)
		{
			mpropWorkflowMap.addPropertyChangeListener("LUT", getListenerMapChange());
		}
		try
		{
			// This write is not flagged as ignored, so modelPropertySet then reloads the current
			// map from the same XML.
			setModelProperty(P_WORKFLOW_MAP_XML, mpropWorkflowMap == null ? null : mpropWorkflowMap.toXML(), false);
		}
		catch (TransformerException | IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		// The hash code tells apart workflows that share a name.
		return "Workflow #" + hashCode() + " '" + getName() + "'";
	}
}
