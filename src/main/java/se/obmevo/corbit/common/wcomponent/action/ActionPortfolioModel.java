/*
 * Stores the settings of a portfolio workflow action as named model properties and exposes them
 * through typed getters and setters, several of which fulfil the portfolio server data source
 * contract. Each setter writes through setModelProperty with false as its third argument. Each
 * getter reads back with an explicit default, so an unset task reads as PortfolioTask.NONE's value
 * and an unset server id as an empty string. The task setup is kept as XML text and turned back
 * into a DOM Element on each read.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.io.IOException;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.portfolio.IPortfolioServerDataSource;
import se.obmevo.corbit.common.portfolio.PortfolioTask;
import se.obmevo.http.BHttpResponse;
import se.obmevo.util.StringUtil;

public abstract class ActionPortfolioModel extends AWorkflowActionModel implements IPortfolioServerDataSource {
	private static final long serialVersionUID = 1L;


	public static final String INPUT_KEY_CONNECTION = "action.portfolio.connection";


	public static final String P_SERVER_VCID = "serverVCID";
	public static final String P_TASK = "task";
	public static final String P_TASK_SETUP_XML = "xml-taskSetup";







	/********************** core ********************/



	@Override
	protected void checkModelPropertiesImpl() {
		// The base checks run first. The legacy "xml-list.assetTermList" property is then removed,
		// but only when its stored text is non-empty.
		super.checkModelPropertiesImpl();

		String oldValue = null;

		//clear deprecated property
		oldValue = getModelProperty("xml-list.assetTermList", "");
		if (oldValue.length() > 0)
			removeModelProperty("xml-list.assetTermList");
		oldValue = null;

	}




	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst) {
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.CONNECTION_FAILED);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}

	/**
	 * Empty hook: a downloaded response leaves this model unchanged, and the method throws nothing
	 * here. The class is abstract and the method is not final, so subclasses can override it.
	 */
	public void fileDownloaded(BHttpResponse response, HandlingModel handler, IItemWrapper item) throws WorkflowRuntimeException {
	}

	@Override
	public String getClassID() {
		return "system.action.portfolio";
	}


	@Override
	public String getPortfolioServerVCID() {
		return getModelProperty(P_SERVER_VCID, "");
	}

	@Override
	public Element getPortfolioTaskSetup() {
		try {
			// The stored text is parsed again on every call. An IOException from parsing makes
			// this return null, so callers must handle a null setup.
			return StringUtil.getXMLRootElement( getModelProperty(P_TASK_SETUP_XML, "") );
		} catch (IOException e) {
			return null;
		}
	}

	public PortfolioTask getTask() {
		return PortfolioTask.parse( getModelProperty(P_TASK, PortfolioTask.NONE.getValue()) );
	}

	@Override
	public void setPortfolioServerVCID(String value) {
		setModelProperty(P_SERVER_VCID, value, false);
	}

	@Override
	public void setPortfolioTaskSetup(Element element) {
		try {
			// A TransformerException while storing the element is caught here, and the caller gets
			// no sign of it.
			setModelProperty(P_TASK_SETUP_XML, element, false);
		} catch (TransformerException e) {
		}
	}

	public void setTask(PortfolioTask task) {
		// A null task is stored as PortfolioTask.NONE's value, which matches the default getTask
		// passes when it reads.
		setModelProperty(P_TASK, task==null ? PortfolioTask.NONE.getValue() : task.getValue(), false);
	}


	@Override
	public boolean willRemoveOriginalItem() {
		return false;
	}

	
}
