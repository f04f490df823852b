package se.obmevo.corbit.common;

import java.util.Arrays;
import java.util.List;

import se.obmevo.core.ReadonlyList;

/**
 * Implementation of common properties for a filter component, such as restrictions that must
 * be passed.
 * 
 */
public abstract class AWorkflowFilterModel extends AWComponentModel implements
		IWorkflowFilterModel
{

	/** Serialization version */
	private static final long serialVersionUID = 1L;
	/** Property of all restrictions must match (AND between each filter) */
	public static final String P_ALL_FILTERS_MUST_MATCH = "allFiltersMustMatch";
	/** Property of also handling invisible files */
	public static final String P_HANDLE_INVISIBLE = "handleInvisible";
	/** Restriction list property name */
	public static final String P_RESTRICTION_LIST = "restrictionList";

	/**
	 * Migrates the legacy "xml-list.restrictionList" key to "xmllist-restrictionList".
	 */
	@Override
	protected void checkModelPropertiesImpl()
	{
		super.checkModelPropertiesImpl();
		String strOld = null;
		strOld = getModelProperty(
				"xml-list.restrictionList",
				"");
		// Relies on getModelProperty returning the "" default rather than null when the key is
		// absent.
		if (strOld.length() > 0)
		{
			// An existing new-key value is kept. The legacy key is removed either way, so its
			// value is dropped when both exist.
			if (getModelProperty(
					"xmllist-restrictionList",
					"").isEmpty())
			{
				setModelProperty(
						"xmllist-restrictionList",
						strOld,
						false);
			}
			removeModelProperty("xml-list.restrictionList");
		}
	}

	@Override
	protected Object createListItem(String strKey, String strIdentifier)
	{
		// Restriction list entries are created as FilterRestrictionModel. Other lists are left to
		// the base class.
		if (P_RESTRICTION_LIST.equals(strKey))
		{
			return new FilterRestrictionModel();
		}
		return super.createListItem(
				strKey,
				strIdentifier);
	}

	@Override
	public void createPossibleErrors(List<WorkflowRuntimeError> lst)
	{
		// Appends to the passed list without clearing it. Calling this twice on the same list
		// gives duplicates.
		lst.add(WorkflowRuntimeError.ALL);
		lst.add(WorkflowRuntimeError.FIRST_ERROR);
		lst.add(WorkflowRuntimeError.AFTER_X_SUSPENSIONS);
		lst.add(WorkflowRuntimeError.UNKNOWN_ERROR);
	}

	@Override
	public WorkflowComponentCategoryType getCategory()
	{
		return WorkflowComponentCategoryType.FILTER;
	}

	@Override
	public String getConnectorInputUID()
	{
		return "input";
	}

	@Override
	public String getConnectorNoPassUID()
	{
		return "noPass";
	}

	@Override
	public String getConnectorPassUID()
	{
		return "pass";
	}

	@Override
	public String getConnectorPassonUID()
	{
		return "passon";
	}

	@Override
	public List<String> getConnectorOutputUIDs()
	{
		// Order is pass, noPass, passon. The result is fixed-size, so it cannot be extended.
		return Arrays.asList(
				getConnectorPassUID(),
				getConnectorNoPassUID(),
				getConnectorPassonUID());
	}

	/**
	 * Retrieves restrictions to the workflow filters
	 * 
	 * @return The restrictions
	 */
	public ReadonlyList<FilterRestrictionModel> getRestrictions()
	{
		// An unchecked cast. It relies on createListItem and getPropertyListClass producing
		// FilterRestrictionModel for this key.
		return (ReadonlyList) getList(P_RESTRICTION_LIST);
	}

	@Override
	protected Class<?> getPropertyListClass(String strKey)
	{
		if (P_RESTRICTION_LIST.equals(strKey))
		{
			return FilterRestrictionModel.class;
		}
		return super.getPropertyListClass(strKey);
	}

	/**
	 * Allows stating that all filters should match (the default) or any should
	 * match)
	 * 
	 * @return boolean
	 */
	public boolean isAllRestrictionsMustMatch()
	{
		// Absent means true. Any value other than exactly "true", such as "TRUE", means false.
		return "true".equals(getModelProperty(
				P_ALL_FILTERS_MUST_MATCH,
				"true"));
	}

	/**
	 * Allows the handling of invisible files, default is to ignore invisible files.
	 * 
	 * @return boolean
	 */
	public boolean isHandlingInvisible()
	{
		// Absent means false. Only the exact value "true" enables handling.
		return "true".equals(getModelProperty(
				P_HANDLE_INVISIBLE,
				"false"));
	}

	/**
	 * Sets if all the restrictions must match, or if it is enough that any
	 * restriction matches
	 * 
	 * @param fAll
	 *            boolean
	 */
	public void setAllRestrictionsMustMatch(boolean fAll)
	{
		setModelProperty(
				P_ALL_FILTERS_MUST_MATCH,
				fAll ? "true" : "false",
				false);
	}

	/**
	 * Sets whether invisible files should be handled
	 * 
	 * @param fHandle
	 *            boolean whether to handle or skip invisible files
	 */
	public void setHandleInvisible(boolean fHandle)
	{
		setModelProperty(
				P_HANDLE_INVISIBLE,
				fHandle ? "true" : "false",
				false);
	}

}
