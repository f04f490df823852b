/*
 * Workflow component categories, each paired with a string name. getCategoryType matches that name
 * exactly and returns UNDEFINED for any unknown or null name.
 */
package se.obmevo.corbit.common;

public enum WorkflowComponentCategoryType {
	ACTION("action"), ERROR("error"), FILTER("filter"), SOURCE("source"), UNDEFINED("undefined");

	public static WorkflowComponentCategoryType getCategoryType(String strCat) {
		for (WorkflowComponentCategoryType item : values()) {
			if (item.getCategory().equals(strCat)) {
				return item;
			}
		}
		return UNDEFINED;
	}
	private String mstrCat;

	private WorkflowComponentCategoryType(String strCat) {
		mstrCat = strCat;
	}

	public String getCategory() {
		return mstrCat;
	}
}
