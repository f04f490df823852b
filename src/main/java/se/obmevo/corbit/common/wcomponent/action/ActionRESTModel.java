/*
 * Holds the settings of a REST call action: call type, MIME type, URI, result bucket key, and two
 * typed lists of header and parameter models. Scalar values are stored as model properties and
 * read back with defaults. The base class manages the lists through three overridden hooks, which
 * map each list key to its item type and its identifier.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.RESTHeaderModel;
import se.obmevo.corbit.common.RESTParameterModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.core.ReadonlyList;
import se.obmevo.restapi.RESTCallType;

public class ActionRESTModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;



	/**
	 * These are the candidate values for the callMimeType property. Nothing in this class checks
	 * that a stored value is one of them.
	 */
	public static final String MIME_TYPE_JSON = "application/json";
	public static final String MIME_TYPE_MULTIPART = "multipart/form-data";


	/**
	 * holds the value of a RESTCallType
	 */
	public static final String P_CALL_TYPE = "type";

	/**
	 * the mime type of the call
	 */
	public static final String P_CALL_MIME_TYPE = "callMimeType";
	public static final String P_URI = "uri";
	public static final String P_HEADER_LIST = "headerList";
	public static final String P_PARAMETER_LIST = "parameterList";


	public static final String P_RESULT_BUCKET_KEY = "resultBucketKey";





	/**
	 * createListItem, getListItemIdentifier and getPropertyListClass must agree on the same two
	 * list keys, and any other key falls through to the base class. Adding a new list means
	 * extending all three methods.
	 */
	@Override
	protected Object createListItem(String key, String identifier) {
		if (P_HEADER_LIST.equals(key))
			return new RESTHeaderModel();

		else if (P_PARAMETER_LIST.equals(key))
			return new RESTParameterModel();

		else
			return super.createListItem(key, identifier);
	}


	/*************** core ****************/


	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst) {
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.CONNECTION_FAILED);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}


	public RESTCallType getCallType() {
		return RESTCallType.parse( getModelProperty(P_CALL_TYPE, RESTCallType.POST.getValue()) );
	}

	@Override
	public String getClassID() {
		return "system.action.REST";
	}

	public String getCallMimeType() {
		return getModelProperty(P_CALL_MIME_TYPE, "");
	}

	public ReadonlyList<RESTHeaderModel> getHeaders() {
		// This is a raw cast from the base list. Its items are expected to be RESTHeaderModel,
		// because createListItem and getPropertyListClass map this key to that type.
		return (ReadonlyList)getList(P_HEADER_LIST);
	}

	@Override
	protected String getListItemIdentifier(String key, Object item) {
		// Every header and parameter item gets an empty identifier, so items in these lists are
		// not told apart by identifier.
		if (P_HEADER_LIST.equals(key))
			return "";

		else if (P_PARAMETER_LIST.equals(key))
			return "";

		else
			return super.getListItemIdentifier(key, item);
	}

	public ReadonlyList<RESTParameterModel> getParameters() {
		return (ReadonlyList)getList(P_PARAMETER_LIST);
	}

	@Override
	protected Class<?> getPropertyListClass(String key) {
		if (P_HEADER_LIST.equals(key))
			return RESTHeaderModel.class;

		else if (P_PARAMETER_LIST.equals(key))
			return RESTParameterModel.class;

		else
			return super.getPropertyListClass(key);
	}

	public String getResultBucketKey() {
		return getModelProperty(P_RESULT_BUCKET_KEY, "");
	}

	public String getURI() {
		return getModelProperty(P_URI, "");
	}

	/**
	 * @param value - the mime type of the call
	 */
	public void setCallMimeType(String value) {
		setModelProperty(P_CALL_MIME_TYPE, value, false);
	}

	public void setCallType(RESTCallType type) {
		// A null type is stored as POST's value, the same default getCallType uses when the
		// property is unset. Both paths therefore give POST.
		setModelProperty(P_CALL_TYPE, type==null ? RESTCallType.POST.getValue() : type.getValue(), false);
	}

	/**
	 * @param value - the key under which the result is stored
	 */
	public void setResultBucketKey(String value) {
		setModelProperty(P_RESULT_BUCKET_KEY, value, false);
	}

	public void setURI(String value) {
		setModelProperty(P_URI, value, false);
	}




	@Override
	public boolean willRemoveOriginalItem() {
		return false;
	}

	
}
