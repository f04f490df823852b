/*
 * Abstract base for workflow component models that adds child-component tracking, notification
 * aggregation, lazily built caches, class-ID and database properties, and chained logging on top
 * of AGeneralTransferModel. Adding a child looks up the child's model by VCID through the shared
 * workflow component util, merges its notifications into this model's list, fires an added event,
 * and subscribes one lazily created listener so that later changes in the child are mirrored here;
 * removing a child reverses each step. Class ID, database ID and deletion flag are kept as string
 * model properties. Logging tries a temporary logger, then a log util, then the superclass; a
 * non-SEVERE message stops at the first of the first two that is set, while a SEVERE one goes on
 * to every later stage.
 */
package se.obmevo.corbit.common;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.swing.event.EventListenerList;

import se.obmevo.corbit.common.util.CorbitWorkflowComponentUtil;
import se.obmevo.core.IComparableSetupModel;
import se.obmevo.core.NotificationChangeListener;
import se.obmevo.core.NotificationData;

/**
 * Base model for workflow component implementations.
 */
public abstract class AWComponentModel extends AGeneralTransferModel implements IWComponentModel
{
    /**
     * Keys accepted by compare(); any other key is passed to the superclass.
     */
    public static final String COMPARE_NAME = "stationComponent.name";
    public static final String COMPARE_TYPE = "stationComponent.type";
    
    private static final long serialVersionUID = 1L;
    
    public static final String P_CLASS_IDENTIFIER = "classID";
    public static final String P_DATABASE_DELETED = "databaseDeleted";
    public static final String P_DATABASE_ID = "databaseID";
    
    /**
     * Transient fields are not serialized, so after deserialization the lazy getters rebuild the
     * listener, listener list and error cache, while the log util and temporary logger stay null
     * until set again.
     */
    private transient IWComponentLogUtil mutilLog;
    /**
     * Unlike the other fields, the child list is serialized with the model; it is created on first
     * access in childComponents().
     */
    private List<WorkflowComponentIDModel> mlstChild;
    private transient NotificationChangeListener mlistenerChildNotification;
    
    /** only cached at runtime, created lazily by getPossibleErrors() */
    private transient List<WorkflowRuntimeError> mlstPossibleError;
    
    private transient EventListenerList mlistenerList;
    
    private transient TemporaryLogger mloggerTemp;
    
    public void addChildComponent(WorkflowComponentIDModel model)
    {
        // No duplicate check is made, so the same child can be listed more than once.
        childComponents().add(model);
        
        childAdded(Arrays.asList(model));
    }
    
    public boolean canCreateFromClassID(String strClassID)
    {
        return getSupportedClassIDs().contains(strClassID);
    }
    
    /**
     * Ensures that the model is in a proper state; re-applies the class ID as a model property.
     */
    @Override
    protected void checkModelPropertiesImpl()
    {
        super.checkModelPropertiesImpl();
        // Rewrites the classID property with whatever getClassID() returns, replacing any other
        // stored value.
        setClassID(getClassID());
    }
    
    public List<WorkflowComponentIDModel> childComponents()
    {
        if (mlstChild == null)
        {
            mlstChild = new ArrayList<WorkflowComponentIDModel>();
        }
        return mlstChild;
    }
    
    protected void childAdded(List<? extends WorkflowComponentIDModel> lstChild)
    {
        IWComponentModel modelChild = null;
        for (WorkflowComponentIDModel child : lstChild)
        {
            // Children whose model cannot be found by VCID are skipped without error.
            modelChild = CorbitWorkflowComponentUtil.getWorkflowComponentUtil().getModelWithVCID(child.getVCID());
            
            if (modelChild != null)
            {
                // Locking on the notification list makes the merge and its event one step for
                // other threads that lock the same list, as the child listener below does.
                synchronized (notifications())
                {
                    notifications().addAll(modelChild.notifications());
                    fireNotificationsAdded(modelChild.notifications());
                }
                // The same listener instance is registered for every child, so childRemoved() can
                // unregister it by reference.
                modelChild.addNotificationChangeListener(getListenerChildNotification());
            }
        }
    }
    
    protected void childRemoved(List<? extends WorkflowComponentIDModel> lstChild)
    {
        IWComponentModel modelChild = null;
        for (WorkflowComponentIDModel child : lstChild)
        {
            modelChild = CorbitWorkflowComponentUtil.getWorkflowComponentUtil().getModelWithVCID(child.getVCID());
            
            if (modelChild != null)
            {
                synchronized (notifications())
                {
                    notifications().removeAll(modelChild.notifications());
                    fireNotificationsRemoved(modelChild.notifications());
                }
                modelChild.removeNotificationChangeListener(getListenerChildNotification());
            }
        }
    }
    
    @Override
    public int compare(String strCompareID, IComparableSetupModel<?> model)
    {
        switch (strCompareID)
        {
            case COMPARE_TYPE:
                // Compares the other model against this one, giving reverse order; a null model
                // yields -1, and a model that is not an AWComponentModel throws
                // ClassCastException. Example: this "A", other "B" gives a positive result.
                return (model == null ? -1 : ((AWComponentModel) model).getClientTypeName().compareTo(getClientTypeName()));
            
            case COMPARE_NAME:
                // Negating this.compareTo(other) also reverses the order: this "A", other "B"
                // gives a positive result.
                return (model == null ? -1 : -1 * getName().compareTo(((AWComponentModel) model).getName()));
        }
        return super.compare(strCompareID, model);
    }
    
    public AWComponentModel createCopy() throws InstantiationException, IllegalAccessException, IOException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException
    {
        AWComponentModel modelCopy = (AWComponentModel) super.createCopy();
        // The new timestamp is written with silent mode on, and the copy is always left with
        // silent mode off afterwards.
        modelCopy.setSilent(true);
        modelCopy.setModificationTime(System.currentTimeMillis());
        modelCopy.setSilent(false);
        return modelCopy;
    }
    
    public abstract void createPossibleErrors(List<WorkflowRuntimeError> lstPossibleErrors);
    
    public IWComponentModel createVersion() throws InstantiationException, IllegalAccessException, IOException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException
    {
        IWComponentModel modelCopy = (IWComponentModel) super.createVersion();
        modelCopy.setSilent(true);
        modelCopy.setModificationTime(System.currentTimeMillis());
        modelCopy.setSilent(false);
        return modelCopy;
    }
    
    public String getClientTypeName()
    {
        // Default type name used by the COMPARE_TYPE ordering.
        return " - ";
    }
    
    public int getDatabaseID()
    {
        // Yields -1 when the property is absent; a stored value that is not an integer makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(getModelProperty(P_DATABASE_ID, "-1"));
    }
    
    /**
     * Returns the external tools needed to run/execute the component.
     *
     * @return the created list of external tools, never null
     */
    public List<String> getExternalToolsNeeded()
    {
        // A new list is returned on each call, so callers may change it freely.
        return new ArrayList<String>();
    }
    
    private NotificationChangeListener getListenerChildNotification()
    {
        if (mlistenerChildNotification == null)
        {
            mlistenerChildNotification = new NotificationChangeListener()
            {
                public void notificationsAdded(List<? extends NotificationData> lst)
                {
                    synchronized (notifications())
                    {
                        notifications().addAll(lst);
                        fireNotificationsAdded(lst);
                    }
                }
                
                public void notificationsRemoved(List<? extends NotificationData> lst)
                {
                    synchronized (notifications())
                    {
                        notifications().removeAll(lst);
                        fireNotificationsRemoved(lst);
                    }
                }
            };
        }
        return mlistenerChildNotification;
    }
    
    protected EventListenerList getListenerList()
    {
        if (mlistenerList == null)
        {
            mlistenerList = new EventListenerList();
        }
        return mlistenerList;
    }
    
    public IWComponentLogUtil getLogUtil()
    {
        return mutilLog;
    }
    
    public List<WorkflowRuntimeError> getPossibleErrors()
    {
        // Filled once by the subclass and then reused for the life of the instance; later changes
        // to the model do not refresh it.
        if (mlstPossibleError == null)
        {
            mlstPossibleError = new ArrayList<WorkflowRuntimeError>();
            createPossibleErrors(mlstPossibleError);
        }
        return mlstPossibleError;
    }
    
    public List<String> getSupportedClassIDs()
    {
        // Fixed-size list holding only this model's own class ID, which canCreateFromClassID()
        // checks against.
        return Arrays.asList(getClassID());
    }
    
    public TemporaryLogger getTemporaryLogger()
    {
        return mloggerTemp;
    }
    
    public boolean isDatabaseDeleted()
    {
        // Only the exact string "true" counts as deleted.
        return "true".equals(getModelProperty(P_DATABASE_DELETED, "false"));
    }
    
    public void log(Level level, Object ... rgMessage)
    {
        if (mloggerTemp != null)
        {
            StringBuffer str = new StringBuffer();
            Throwable e = null;
            
            // A null message array is treated as empty.
            int iM = (rgMessage == null ? 0 : rgMessage.length);
            for (int i = 0; i < iM; i++)
            {
                if (rgMessage[i] != null)
                {
                    // Throwables are passed separately rather than appended; if several are given,
                    // the last one is used.
                    if (rgMessage[i] instanceof Throwable)
                    {
                        e = (Throwable) rgMessage[i];
                    }
                    else
                    {
                        // Parts are joined without separators, so ("id=", 7) becomes "id=7".
                        str.append(rgMessage[i].toString());
                    }
                }
            }
            
            StackTraceElement[] stackTraceElements = null;
            // At FINEST, up to 15 frames of the current stack are appended as an HTML ordered
            // list.
            if (Level.FINEST.equals(level))
            {
                stackTraceElements = Thread.currentThread().getStackTrace();
                str.append("<div>Thread history<ol>");
                int iM1 = Math.min(15, stackTraceElements.length);
                for (int i = 0; i < iM1; i++)
                {
                    str.append("<li>").append(i+1).append(": ");
                    str.append(stackTraceElements[i].getClassName()).append(" ");
                    str.append(stackTraceElements[i].getMethodName()).append(" ");
                    str.append(stackTraceElements[i].getLineNumber());
                }
                str.append("</ol></div>");
            }
            
            mloggerTemp.log(level, str.toString(), e);
            
            // Non-SEVERE messages end here; SEVERE ones are also passed to the later stages.
            if (level != Level.SEVERE)
            {
                return;
            }
        }
        
        if (getLogUtil() != null)
        {
            // The log util receives the raw message array, not the text built above.
            getLogUtil().log(level, rgMessage);
            if (level != Level.SEVERE)
            {
                return;
            }
        }
        
        super.log(level, rgMessage);
    }

    @Override
    @SuppressWarnings(
    { "nls" })
    protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates)
    {
        // An "instanceName" property becomes the model name and is then removed, so it is never
        // stored and the superclass is not notified.
        if ("instanceName".equals(strKey))
        {
            setName(strValue);
            removeModelProperty(strKey);
        }
        else if (P_CLASS_IDENTIFIER.equals(strKey))
        {
            // An incoming classID value is replaced by the one getClassID() returns.
            setClassID(getClassID());
        }
        else
        {
            super.modelPropertySet(strKey, strValue, fMoreUpdates);
        }
    }
    
    public void removeChildComponent(WorkflowComponentIDModel model)
    {
        // Removes only the first equal entry; childRemoved() still runs even if the model was not
        // in the list.
        childComponents().remove(model);
        
        childRemoved(Arrays.asList(model));
    }
    
    /**
     * Changes the component's classID
     *
     * @param strClassID the new class ID
     */
    public void setClassID(String strClassID)
    {
        setModelProperty(P_CLASS_IDENTIFIER, strClassID, false);
    }
    
    public void setDatabaseDeleted(boolean fDeleted)
    {
        setModelProperty(P_DATABASE_DELETED, (fDeleted ? "true" : "false"), false);
    }
    
    public void setDatabaseID(int iID)
    {
        // A negative ID is stored as null, for which getDatabaseID() falls back to -1 when the
        // property is missing.
        setModelProperty(P_DATABASE_ID, (iID < 0 ? null : Integer.toString(iID)), false);
    }
    
    public void setLogUtil(IWComponentLogUtil util)
    {
        mutilLog = util;
    }
    
    public void setTemporaryLogger(TemporaryLogger logger)
    {
        mloggerTemp = logger;
    }
    
    public String toHTMLString()
    {
        // Wraps the superclass HTML in a div whose class attribute is the category.
        return (new StringBuilder()).append("<div class=\"")
                .append(getCategory())
                .append("\">")
                .append(super.toHTMLString())
                .append("</div>")
                .toString();
    }
    
    public String toString()
    {
        // Produces text such as "[category] name {fully.qualified.ClassName}".
        return (new StringBuilder()).append("[")
                .append(getCategory().getCategory())
                .append("] ")
                .append(getName())
                .append(" {")
                .append(getClass().getName())
                .append("}")
                .toString();
    }
}
