/*
 * Keeps a list of FilterActionModel entries, one per filter id. The overrides make the base class
 * create and type those entries, giving each the identifier "". getActionsForFilter searches that
 * list to return one filter's actions.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.APropertyModel;
import se.obmevo.core.ReadonlyList;

/**
 * Arranges the actions available for different filters
 */
public class FilterActionTreeModel extends APropertyModel {
	private static final long serialVersionUID = 1L;

	public static final String P_FILTER_ACTION_LIST = "filterActionList";

	@Override
	protected Object createListItem(final String strKey, final String strIdentifier) {
		if (P_FILTER_ACTION_LIST.equals(strKey)) {
			return new FilterActionModel();
		}
		else {
			return super.createListItem(strKey, strIdentifier);
		}
	}

	/**
	 * Linear search that returns the first entry whose id equals the argument exactly. Returns
	 * null when none matches, including for a null argument. A filter with no id reports "", so ""
	 * matches it.
	 */
	public ReadonlyList<String> getActionsForFilter(final String strFilterVCID) {
		for (final FilterActionModel fa : getFilters()) {
			if (fa.getFilterVCID().equals(strFilterVCID)) {
				return fa.getActions();
			}
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public ReadonlyList<FilterActionModel> getFilters() {
		return (ReadonlyList<FilterActionModel>) getList(P_FILTER_ACTION_LIST);
	}

	@Override
	protected String getListItemIdentifier(final String strKey, final Object item) {
		if (P_FILTER_ACTION_LIST.equals(strKey)) {
			return "";
		}
		else {
			return super.getListItemIdentifier(strKey, item);
		}
	}

	@Override
	protected Class<?> getPropertyListClass(final String strKey) {
		if (P_FILTER_ACTION_LIST.equals(strKey)) {
			return FilterActionModel.class;
		}
		else
			return super.getPropertyListClass(strKey);
	}
}
