/*
 * Property model pairing a filter id with a list of action strings. The overrides tell the base
 * class that items of the actionList list are Strings, created empty, each with the identifier "".
 * getActions casts the base list to that element type.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.APropertyModel;
import se.obmevo.core.ReadonlyList;

public class FilterActionModel extends APropertyModel {

	private static final long serialVersionUID = 1L;
	public static final String P_ACTION_LIST = "actionList";
	public static final String P_FILTER_VCID = "filterVCID";

	public FilterActionModel() {
		super();
	}

	public FilterActionModel(final String strFilterVCID) {
		this();

		setFilterVCID(strFilterVCID);
	}

	@Override
	protected Object createListItem(final String strKey, final String strIdentifier) {
		if (P_ACTION_LIST.equals(strKey)) {
			// New action items start as an empty String.
			return new String();
		}
		else {
			return super.createListItem(strKey, strIdentifier);
		}
	}

	@SuppressWarnings("unchecked")
	public ReadonlyList<String> getActions() {
		// The unchecked cast holds because getPropertyListClass declares String for this key.
		return (ReadonlyList<String>) getList(P_ACTION_LIST);
	}

	public String getFilterVCID() {
		return getModelProperty(P_FILTER_VCID, "");
	}

	@Override
	protected String getListItemIdentifier(final String strKey, final Object item) {
		if (P_ACTION_LIST.equals(strKey)) {
			// Every action gets the same "" identifier, so identifiers do not tell actions apart.
			return "";
		}
		else {
			return super.getListItemIdentifier(strKey, item);
		}
	}

	@Override
	protected Class<?> getPropertyListClass(final String strKey) {
		if (P_ACTION_LIST.equals(strKey)) {
			return String.class;
		}
		else
			return super.getPropertyListClass(strKey);
	}

	public void setFilterVCID(final String strFilterVCID) {
		setModelProperty(P_FILTER_VCID, strFilterVCID, false);
	}
}
