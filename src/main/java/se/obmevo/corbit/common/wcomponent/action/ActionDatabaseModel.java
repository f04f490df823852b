/*
 * Holds the settings of a workflow action that runs a database query, function or procedure, all
 * kept as named model properties through the inherited property and list helpers. Typed getters
 * parse the stored strings into enums or numbers, with a default when a value is unset, and
 * setters write them back as strings; the connection getters serve
 * IDatabaseConnectionTestDataSource. checkModelPropertiesImpl rewrites legacy keys and XML blobs
 * into the current keys and item lists, and only then derives call type and login type from the
 * migrated values. The three list keys are tied to their item classes by createListItem,
 * getListItemIdentifier and getPropertyListClass.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;
import java.util.logging.Level;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.DatabaseCallType;
import se.obmevo.corbit.common.DatabaseFunctionParameterModel;
import se.obmevo.corbit.common.DatabaseLoginType;
import se.obmevo.corbit.common.DatabaseParameterPlacementType;
import se.obmevo.corbit.common.DatabaseParameterType;
import se.obmevo.corbit.common.DatabaseParameterValueType;
import se.obmevo.corbit.common.DatabaseProcedureParameterModel;
import se.obmevo.corbit.common.IDatabaseConnectionTestDataSource;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.core.ReadonlyList;
import se.obmevo.database.DatabaseConnectionType;
import se.obmevo.database.DatabaseDestinationType;
import se.obmevo.util.StringUtil;

public class ActionDatabaseModel extends AWorkflowActionModel implements IDatabaseConnectionTestDataSource
{	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Keys under which each setting is stored; some stored texts differ from the constant names,
	 * e.g. P_CONNECTION_TYPE is saved as serverType and P_USER as login, so changing a text means
	 * values already saved under the old text are no longer read.
	 */
	public static final String P_CALL_TYPE = "callType";
	
	public static final String P_QUERY = "query";
	public static final String P_QUERY_RESULT_BUCKET_LIST = "queryResultBucketList";
	
	public static final String P_FUNCTION_NAME = "functionName";
	public static final String P_FUNCTION_RESULT_BUCKET_KEY = "functionResultBucketKey";
	public static final String P_FUNCTION_PARAMETER_LIST = "functionParameterList";
	
	public static final String P_PROCEDURE_NAME = "procedureName";
	public static final String P_PROCEDURE_PARAMETER_LIST = "procedureParameterList";
	
	public static final String P_CONNECTION_TYPE = "serverType";		
	public static final String P_DESTINATION_TYPE = "destinationType";
	public static final String P_SID = "SID";	
	public static final String P_INSTANCE = "instance";		
	public static final String P_SERVER_ADDRESS = "serverHost";		
	public static final String P_SERVER_PORT = "port";
	
	public static final String P_LOGIN_TYPE = "loginType";
	public static final String P_USER = "login";	
	public static final String P_PASSWORD = "pw-password";	
	
	public static final String P_WINDOWS_DOMAIN = "windowsDomain";
	
	
	/**
	 * Upgrades properties saved under legacy keys to the current keys and lists. It then derives
	 * call type and login type where they are not stored yet.
	 */
	@Override
	protected void checkModelPropertiesImpl ()
	{
		super.checkModelPropertiesImpl ();
		
		/* Legacy properties */
		String	strOld	=	null;
		
		// Legacy lists were stored under an "xml-list." prefix and current ones under "xmllist-"
		// plus the list key; the old text is copied only when the new key is empty, so an existing
		// current value wins, and the legacy key is removed either way.
		strOld	=	getModelProperty("xml-list.queryResultBucketList", "");
		if ( strOld.length() > 0 )
		{			
			if ( getModelProperty("xmllist-"+P_QUERY_RESULT_BUCKET_LIST, "").isEmpty() )
				setModelProperty("xmllist-"+P_QUERY_RESULT_BUCKET_LIST, strOld, false);
			
			removeModelProperty("xml-list.queryResultBucketList");
		}
		
		strOld	=	getModelProperty("xml-list.functionParameterList", "");
		if ( strOld.length() > 0 )
		{			
			if ( getModelProperty("xmllist-"+P_FUNCTION_PARAMETER_LIST, "").isEmpty() )
				setModelProperty("xmllist-"+P_FUNCTION_PARAMETER_LIST, strOld, false);
			
			removeModelProperty("xml-list.functionParameterList");
		}
		
		strOld	=	getModelProperty("xml-list.procedureParameterList", "");
		if ( strOld.length() > 0 )
		{			
			if ( getModelProperty("xmllist-"+P_PROCEDURE_PARAMETER_LIST, "").isEmpty() )
				setModelProperty("xmllist-"+P_PROCEDURE_PARAMETER_LIST, strOld, false);
			
			removeModelProperty("xml-list.procedureParameterList");
		}
		
		// Unlike the list blocks, the legacy key is removed even when it is empty, so the removal
		// runs on every check.
		strOld = getModelProperty("password", "");
		if ( strOld.length() > 0 )
			setPassword(strOld);
		
		removeModelProperty("password");
		
		strOld = getModelProperty(".proc", "");
		if ( strOld.length() > 0 )
			setProcedureName(strOld);
		
		removeModelProperty(".proc");
		
		strOld = getModelProperty("functionParamOut", "");
		if ( strOld.length() > 0 )
			setFunctionResultBucketKey(strOld);
		
		removeModelProperty("functionParamOut");
		
		/* determine type of call by what is set */
		DatabaseCallType	typeCall	=	DatabaseCallType.QUERY;
		
		strOld = getModelProperty(".sql", "");
		if ( strOld.length() > 0 )
			setQuery(strOld);
		
		removeModelProperty(".sql");
		
		if ( !getDatabaseProcedureName().isEmpty() )
			typeCall	=	DatabaseCallType.PROCEDURE;
		
		else
		if ( !getDatabaseFunctionName().isEmpty() )
			typeCall	=	DatabaseCallType.FUNCTION;
			
		// A call type that is already stored is kept.
		if ( getModelProperty(P_CALL_TYPE, null) == null )
			setCallType(typeCall);
		
		/* determine login type by what is set */
		DatabaseLoginType	typeLogin	=	DatabaseLoginType.REGULAR;
		
		// A non-empty Windows domain selects IWA, otherwise REGULAR; as with the call type, a
		// login type that is already stored is left alone.
		if ( !getDatabaseWindowsDomain().isEmpty() )
			typeLogin	=	DatabaseLoginType.IWA;
		
		if ( getModelProperty(P_LOGIN_TYPE, null) == null )
			setLoginType(typeLogin);
		
		/* switch from query result bucket XML to list */
		strOld	=	getModelProperty(".sqlParamOut", "");
		
		try
		{
			if ( strOld.length() > 0 )
			{			
				// The legacy value can hold several sibling elements, so it is wrapped in one root
				// element to form a single well-formed XML document before parsing.
				Element	elRoot	=	StringUtil.getXMLRootElement("<root>" + strOld + "</root>");
				NodeList 	lst		=	null;
				
				lst	=	(NodeList) StringUtil.getXPathResult(elRoot, "//databaseSQLOutput", null, XPathConstants.NODESET);
				
				String	strKey	=	null;
				String	strValue	=	null;
				
				// A null node list gives a count of zero, so the loop is skipped.
				int	i	=	0,
						iM	=	(lst == null) ? 0 : lst.getLength();
				
				for ( ; i < iM; i++ )
				{
					// The colID attribute becomes the bucket key and the element text its value,
					// e.g. <databaseSQLOutput colID="NAME">bucketA</databaseSQLOutput> adds
					// BucketModel("NAME", "bucketA"); an element without colID yields an empty key
					// and is dropped.
					strKey	=	(String) StringUtil.getXPathResult((Element)lst.item(i), "./@colID", null, XPathConstants.STRING);
					strValue	=	(String) StringUtil.getXPathResult((Element)lst.item(i), ".", null, XPathConstants.STRING);
					
					if ( !strKey.isEmpty() )
					{
						addToList(P_QUERY_RESULT_BUCKET_LIST, new BucketModel(strKey, strValue));
					}
				}
				
				// The raw XML is escaped so it shows as text in the HTML-formatted log rather than
				// being read as markup.
				log(	Level.FINE,
					"Has old query result bucket xml:<br />",
					StringUtil.xmlEscape(strOld));
				
				StringBuffer	html	=	new StringBuffer();
				
				for ( BucketModel bucket : getDatabaseQueryResultBuckets() )
				{
					html.append("<li>")
						.append(bucket.toHTMLString())
						.append("</li>");
				}
				
				log(	Level.FINE,
					"Converted query result bucket list:<ul>",
					html.toString(),
					"</ul>");
				
				html	=	null;
			}
			
			// The removal sits inside the try, so when parsing throws, the legacy value stays
			// stored and only the error is logged; items added before the exception remain in the
			// list.
			removeModelProperty(".sqlParamOut");
		}
		catch (Exception e)
		{
			log(Level.SEVERE, "Could not convert old query result bucket XML to new list", e);
		}
		
		/* switch from function parameter XML to list */
		strOld	=	getModelProperty("functionParamIn", "");
		
		try
		{
			if ( strOld.length() > 0 )
			{			
				Element	elRoot	=	StringUtil.getXMLRootElement("<root>" + strOld + "</root>");
				NodeList 	lst		=	null;
				
				lst	=	(NodeList) StringUtil.getXPathResult(elRoot, "//databaseParameter", null, XPathConstants.NODESET);
				
				DatabaseParameterValueType		valueType	=	null;
				DatabaseParameterPlacementType	placementType	=	null;
				String	strPlacementValue	=	null;
				String	strDateFormat	=	null;
				String	strValue	=	null;
				
				int	i	=	0,
					iM	=	(lst == null) ? 0 : lst.getLength();
				
				for ( ; i < iM; i++ )
				{
					// Each function parameter takes its value type, placement type and date format
					// from attributes, and its placement value and value from child elements.
					valueType	=	DatabaseParameterValueType.parse((String) StringUtil.getXPathResult((Element)lst.item(i), "./@type", null, XPathConstants.STRING));
					placementType	=	DatabaseParameterPlacementType.parse((String) StringUtil.getXPathResult((Element)lst.item(i), "./@recognition", null, XPathConstants.STRING));
					strPlacementValue	=	(String) StringUtil.getXPathResult((Element)lst.item(i), "./recognitionValue", null, XPathConstants.STRING);
					strDateFormat	=	(String) StringUtil.getXPathResult((Element)lst.item(i), "./@dateFormat", null, XPathConstants.STRING);
					strValue	=	(String) StringUtil.getXPathResult((Element)lst.item(i), "./value", null, XPathConstants.STRING);
					
					addToList(	P_FUNCTION_PARAMETER_LIST,
							new DatabaseFunctionParameterModel(
								valueType,
								placementType,
								strPlacementValue,
								strValue,
								strDateFormat));
				}
				
				valueType	=	null;
				placementType	=	null;
				strPlacementValue	=	null;
				strDateFormat	=	null;
				strValue	=	null;
				
				log(	Level.FINE,
					"Has old function parameter xml:<br />",
					StringUtil.xmlEscape(strOld));
				
				StringBuffer	html	=	new StringBuffer();
				
				for ( DatabaseFunctionParameterModel item : getDatabaseFunctionParameters() )
				{
					html.append("<li>")
						.append(item.toHTMLString())
						.append("</li>");
				}
				
				log(	Level.FINE,
					"Converted function parameter list:<ul>",
					html.toString(),
					"</ul>");
				
				html	=	null;
			}
			
			removeModelProperty("functionParamIn");
		}
		catch (Exception e)
		{
			log(Level.SEVERE, "Could not convert old function parameter XML to new list", e);
		}
		
		/* switch from procedure parameter XML to list */
		strOld	=	getModelProperty(".procParam", "");
		
		try
		{
			if ( strOld.length() > 0 )
			{			
				Element	elRoot	=	StringUtil.getXMLRootElement("<root>" + strOld + "</root>");
				NodeList 	lst		=	null;
				
				lst	=	(NodeList) StringUtil.getXPathResult(elRoot, "//databaseParameter", null, XPathConstants.NODESET);
				
				DatabaseParameterType			type	=	null;
				DatabaseParameterValueType		valueType	=	null;
				DatabaseParameterPlacementType	placementType	=	null;
				String	strPlacementValue	=	null;
				String	strDateFormat	=	null;
				String	strInputValue	=	null;
				String	strOutputValue	=	null;
				
				int	i	=	0,
					iM	=	(lst == null) ? 0 : lst.getLength();
				
				for ( ; i < iM; i++ )
				{
					// Procedure parameters additionally read parameterType, and keep both an input
					// value from ./value and an output value from ./key.
					type	=	DatabaseParameterType.parse((String) StringUtil.getXPathResult((Element)lst.item(i), "./@parameterType", null, XPathConstants.STRING));
					valueType	=	DatabaseParameterValueType.parse((String) StringUtil.getXPathResult((Element)lst.item(i), "./@type", null, XPathConstants.STRING));
					placementType	=	DatabaseParameterPlacementType.parse((String) StringUtil.getXPathResult((Element)lst.item(i), "./@recognition", null, XPathConstants.STRING));
					strPlacementValue	=	(String) StringUtil.getXPathResult((Element)lst.item(i), "./recognitionValue", null, XPathConstants.STRING);
					strDateFormat	=	(String) StringUtil.getXPathResult((Element)lst.item(i), "./@dateFormat", null, XPathConstants.STRING);
					strInputValue	=	(String) StringUtil.getXPathResult((Element)lst.item(i), "./value", null, XPathConstants.STRING);
					strOutputValue	=	(String) StringUtil.getXPathResult((Element)lst.item(i), "./key", null, XPathConstants.STRING);
					
					addToList(	P_PROCEDURE_PARAMETER_LIST,
							new DatabaseProcedureParameterModel(
								type,
								valueType,
								placementType,
								strPlacementValue,
								strInputValue,
								strOutputValue,
								strDateFormat));
				}
				
				type	=	null;
				valueType	=	null;
				placementType	=	null;
				strPlacementValue	=	null;
				strDateFormat	=	null;
				strInputValue	=	null;
				strOutputValue	=	null;
				
				log(	Level.FINE,
					"Has old procedure parameter xml:<br />",
					StringUtil.xmlEscape(strOld));
				
				StringBuffer	html	=	new StringBuffer();
				
				for ( DatabaseProcedureParameterModel item : getDatabaseProcedureParameters() )
				{
					html.append("<li>")
						.append(item.toHTMLString())
						.append("</li>");
				}
				
				log(	Level.FINE,
					"Converted procedure parameter list:<ul>",
					html.toString(),
					"</ul>");
				
				html	=	null;
			}
			
			removeModelProperty(".procParam");
		}
		catch (Exception e)
		{
			log(Level.SEVERE, "Could not convert old procedure parameter XML to new list", e);
		}
		/* EOF: Legacy properties */
		
		if ( getModelProperty(P_CALL_TYPE, null) == null )
		{
			setCallType(
				!getDatabaseFunctionName().isEmpty() ?
				DatabaseCallType.FUNCTION :
				(
					!getDatabaseProcedureName().isEmpty() ?
					DatabaseCallType.PROCEDURE :
					DatabaseCallType.QUERY ));
		}
		
		strOld	=	null;
	}
	
	/**
	 * Returns a fresh empty item of the class that matches each of the three list keys; any other
	 * key goes to the superclass, so this must stay in step with getPropertyListClass.
	 */
	@Override
	protected Object createListItem(String strKey, String strIdentifier)
	{
		if ( P_QUERY_RESULT_BUCKET_LIST.equals(strKey) )
			return new BucketModel();
		
		else
		if ( P_FUNCTION_PARAMETER_LIST.equals(strKey) )
			return new DatabaseFunctionParameterModel();
		
		else
		if ( P_PROCEDURE_PARAMETER_LIST.equals(strKey) )
			return new DatabaseProcedureParameterModel();
		
		return super.createListItem(strKey, strIdentifier);
	}
	
	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst)
	{
		// Offers five runtime errors in this order, including CONNECTION_FAILED, which the delete
		// action does not list.
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.CONNECTION_FAILED);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}
	
	@Override
	public String getClassID()
	{
		return "system.action.database";
	}

	public DatabaseCallType getDatabaseCallType()
	{
		// When no call type is stored, the string value of QUERY is parsed, so the result defaults
		// to QUERY.
		return DatabaseCallType.parse(getModelProperty(P_CALL_TYPE, DatabaseCallType.QUERY.getValue()));
	}
	
	@Override
	public DatabaseConnectionType getDatabaseConnectionType()
	{
		// Defaults to NONE when no connection type is stored; the key text is serverType.
		return DatabaseConnectionType.parse(getModelProperty(P_CONNECTION_TYPE, DatabaseConnectionType.NONE.getValue()));
	}
	
	@Override
	public DatabaseDestinationType getDatabaseDestinationType()
	{
		// Defaults to SID when no destination type is stored.
		return DatabaseDestinationType.parse(getModelProperty(P_DESTINATION_TYPE, DatabaseDestinationType.SID.getValue()));
	}	
	
	public String getDatabaseFunctionName()
	{
		return getModelProperty(P_FUNCTION_NAME, "");
	}	
	
	public ReadonlyList<DatabaseFunctionParameterModel> getDatabaseFunctionParameters()
	{
		// The raw cast relies on this key's list holding the DatabaseFunctionParameterModel items
		// that createListItem and getPropertyListClass name for it.
		return (ReadonlyList) getList(P_FUNCTION_PARAMETER_LIST);
	}
	
	public String getDatabaseFunctionResultBucketKey()
	{
		return getModelProperty(P_FUNCTION_RESULT_BUCKET_KEY, "");
	}
	
	@Override
	public String getDatabaseInstance()
	{
		return getModelProperty(P_INSTANCE, "");
	}
	
	@Override
	public DatabaseLoginType getDatabaseLoginType()
	{
		// Defaults to REGULAR when no login type is stored.
		return DatabaseLoginType.parse(getModelProperty(P_LOGIN_TYPE, DatabaseLoginType.REGULAR.getValue()));
	}

	@Override
	public String getDatabasePassword()
	{
		// Read from the pw-password key, which checkModelPropertiesImpl fills from the legacy
		// password key.
		return getModelProperty(P_PASSWORD, "");
	}

	public String getDatabaseProcedureName()
	{
		return getModelProperty(P_PROCEDURE_NAME, "");
	}
	
	public ReadonlyList<DatabaseProcedureParameterModel> getDatabaseProcedureParameters()
	{
		// The raw cast relies on this key's list holding DatabaseProcedureParameterModel items.
		return (ReadonlyList) getList(P_PROCEDURE_PARAMETER_LIST);
	}
	
	public String getDatabaseQuery()
	{
		return getModelProperty(P_QUERY, "");
	}

	public ReadonlyList<BucketModel> getDatabaseQueryResultBuckets()
	{
		// The raw cast relies on this key's list holding BucketModel items, which the legacy
		// .sqlParamOut conversion also adds.
		return (ReadonlyList) getList(P_QUERY_RESULT_BUCKET_LIST);
	}

	@Override
	public String getDatabaseServerAddress()
	{
		return getModelProperty(P_SERVER_ADDRESS, "");
	}
	
	@Override
	public int getDatabaseServerPort()
	{
		// An unset port parses the default "-1"; a stored text that is not an integer, e.g. "abc",
		// throws inside the try and also yields -1, so callers see -1 for both missing and bad
		// values.
		try
		{
			return Integer.parseInt(getModelProperty(P_SERVER_PORT, "-1"));
		}
		catch (Exception e)
		{
		}
		
		return -1;
	}
	
	@Override
	public String getDatabaseSID()
	{
		return getModelProperty(P_SID, "");
	}

	@Override
	public String getDatabaseUser()
	{
		return getModelProperty(P_USER, "");
	}

	@Override
	public String getDatabaseWindowsDomain()
	{
		return getModelProperty(P_WINDOWS_DOMAIN, "");
	}

	@Override
	protected String getListItemIdentifier(String strKey, Object item)
	{
		// Each item of all three lists gets an empty identifier; other keys fall to the
		// superclass.
		if ( P_QUERY_RESULT_BUCKET_LIST.equals(strKey) )
			return "";
		
		else
		if ( P_FUNCTION_PARAMETER_LIST.equals(strKey) )
			return "";
		
		else
		if ( P_PROCEDURE_PARAMETER_LIST.equals(strKey) )
			return "";
		
		return super.getListItemIdentifier(strKey, item);
	}

	@Override
	protected Class<?> getPropertyListClass(String strKey)
	{
		// Gives the element class for each of the three list keys, matching the items created by
		// createListItem.
		if ( P_QUERY_RESULT_BUCKET_LIST.equals(strKey) )
			return BucketModel.class;
		
		else
		if ( P_FUNCTION_PARAMETER_LIST.equals(strKey) )
			return DatabaseFunctionParameterModel.class;
		
		else
		if ( P_PROCEDURE_PARAMETER_LIST.equals(strKey) )
			return DatabaseProcedureParameterModel.class;
		
		return super.getPropertyListClass(strKey);
	}

	public void setCallType(DatabaseCallType type)
	{
		// The type must not be null, since getValue is called on it directly; the setters below
		// pass a null type on as a null value instead.
		setModelProperty(P_CALL_TYPE, type.getValue(), false);
	}	
	
	public void setConnectionType(DatabaseConnectionType type)
	{
		setModelProperty(P_CONNECTION_TYPE, (type == null) ? null : type.getValue(), false);
	}
	
	public void setDestinationType(DatabaseDestinationType type)
	{
		setModelProperty(P_DESTINATION_TYPE, (type == null) ? null : type.getValue(), false);
	}

	public void setFunctionName(String name)
	{
		setModelProperty(P_FUNCTION_NAME, name, false);
	}

	public void setFunctionResultBucketKey(String key)
	{
		setModelProperty(P_FUNCTION_RESULT_BUCKET_KEY, key, false);
	}
	
	public void setInstance(String instance)
	{
		setModelProperty(P_INSTANCE, instance, false);
	}	
	
	public void setLoginType(DatabaseLoginType type)
	{
		setModelProperty(P_LOGIN_TYPE, (type == null) ? null : type.getValue(), false);
	}

	public void setPassword(String password)
	{
		setModelProperty(P_PASSWORD, password, false);
	}

	public void setProcedureName(String name)
	{
		setModelProperty(P_PROCEDURE_NAME, name, false);
	}

	public void setQuery(String query)
	{
		setModelProperty(P_QUERY, query, false);
	}

	public void setServerAddress(String address)
	{
		setModelProperty(P_SERVER_ADDRESS, address, false);
	}
	
	public void setServerPort(int port)
	{
		// Stored as a decimal string, which getDatabaseServerPort parses back.
		setModelProperty(P_SERVER_PORT, String.valueOf(port), false);
	}	
	
	public void setSID(String sid)
	{
		setModelProperty(P_SID, sid, false);
	}	
	
	public void setUser(String user)
	{
		setModelProperty(P_USER, user, false);
	}
	
	public void setWindowsDomain(String domain)
	{
		setModelProperty(P_WINDOWS_DOMAIN, domain, false);
	}
	
	/**
	 * Returns false, unlike ActionDeleteModel, which returns true.
	 */
	@Override
	public boolean willRemoveOriginalItem()
	{
		return false;
	}


}
