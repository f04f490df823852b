/*
 * Keeps a GAM action's settings as string model properties: the server VCID, the task value and
 * the task setup stored as an XML string. The getters turn these strings back into an Element or a
 * GAMTask, and the setters write them back as strings. A parse failure in getGAMTaskSetup returns
 * null instead of throwing. The action lists six possible runtime errors and keeps the original
 * item.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.io.IOException;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.googleAdManager.GAMTask;
import se.obmevo.corbit.common.googleAdManager.IGAMServerDataSource;
import se.obmevo.util.StringUtil;

/**
 * The model for the GAM action
 * */
public abstract class ActionGAMModel extends AWorkflowActionModel implements IGAMServerDataSource
{
    private static final long serialVersionUID = 1L;
    public static final String INPUT_KEY_CONNECTION = "action.GAM.connection";
    public static final String P_SERVER_VCID = "serverVCID";
    public static final String P_TASK = "task";
    public static final String P_TASK_SETUP_XML = "xml-taskSetup";

    @Override
    public void createPossibleErrors(List<WorkflowRuntimeError> lst)
    {
        lst.add(WorkflowRuntimeError.ALL);
        lst.add(WorkflowRuntimeError.FIRST_ERROR);
        lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
        lst.add(WorkflowRuntimeError.FORMAT);
        lst.add(WorkflowRuntimeError.IMAGE_SIZE);
        lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
    }

    @Override
    public String getClassID()
    {
        return "system.action.GAM";
    }

    @Override
    public String getGAMServerVCID()
    {
        return getModelProperty(P_SERVER_VCID, "");
    }

    @Override
    public Element getGAMTaskSetup()
    {
        try
        {
            // Reparses the stored XML string on every call, so each caller gets a newly built root
            // element rather than a cached one.
            return StringUtil.getXMLRootElement(
                    getModelProperty(P_TASK_SETUP_XML, ""));
        } catch (IOException e)
        {
            // An IOException while reading the stored XML is swallowed here, so callers must
            // handle null.
            return null;
        }
    }

    public GAMTask getTask()
    {
        // An unset property falls back to the value of GAMTask.NONE, so GAMTask.parse always
        // receives a value that GAMTask itself produced.
        return GAMTask.parse(getModelProperty(P_TASK, GAMTask.NONE.getValue()));
    }

    @Override
    public void setGAMServerVCID(String str)
    {
        setModelProperty(P_SERVER_VCID, str, false);
    }

    @Override
    public void setGAMTaskSetup(Element el)
    {
        try
        {
            setModelProperty(P_TASK_SETUP_XML, el, false);
        } catch (TransformerException e)
        {

        }
    }

    public void setTask(GAMTask task)
    {
        // A null task is stored as the value of NONE, which is the same value getTask uses when
        // the property is unset.
        setModelProperty(P_TASK, task == null ? GAMTask.NONE.getValue() : task.getValue(),
                false);
    }

    @Override
    public boolean willRemoveOriginalItem()
    {
        return false;
    }
}
