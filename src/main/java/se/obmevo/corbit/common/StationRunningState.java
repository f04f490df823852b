/*
 * Station lifecycle states, each paired with a string value used for lookup. compare ranks states
 * by priority: RUNNING, STARTING, RESTARTS_STOPPING, STOPPING, then STOPPED. Apart from compare
 * and getValue, the setup-model methods return null or do nothing.
 */
package se.obmevo.corbit.common;

import java.util.Map;

import se.obmevo.core.IComparableSetupModel;

public enum StationRunningState implements IComparableSetupModel<StationRunningState> {
	STOPPED("stopped"),
	STARTING("starting"),
	RESTARTS_STOPPING("restartsStopping"),
	RUNNING("running"),
	STOPPING("stopping");

	private String mstrValue;

	/**
	 * Matches the value exactly and case-sensitively. An unknown or null value yields null.
	 */
	public static StationRunningState getRunningState(String strValue) {
		for (StationRunningState state : StationRunningState.values()) {
			if (state.getValue().equals(strValue)) {
				return state;
			}
		}
		return null;
	}

	private StationRunningState(String strValue) {
		mstrValue = strValue;
	}

	/**
	 * A negative result means this state ranks ahead of mod. The UID argument plays no part, and
	 * mod must be a StationRunningState or the cast fails. Example: STOPPING.compare(x, RUNNING)
	 * gives 1, and STOPPING.compare(x, STOPPED) gives -1.
	 */
	public int compare(String strCompareUID, IComparableSetupModel<?> mod) {
		if (((StationRunningState)mod).getValue().equals(getValue())) {
			return 0;
		}
		switch (this){
			case RUNNING:
				// Priority highest!
				return -1;
			case STARTING:
				// mod RUNNING is highest...
				return ((StationRunningState)mod) == StationRunningState.RUNNING ? 1 : -1;
			case STOPPING:
				// mod STOPPED is low
				return ((StationRunningState)mod) == StationRunningState.STOPPED ? -1 : 1;
			case STOPPED:
				// Forever low
				return 1;
			case RESTARTS_STOPPING:
				return ((StationRunningState)mod) == StationRunningState.STOPPED ? -1 : ((StationRunningState)mod) == STOPPING ? -1 : 1;
			default:
				break;

		}
		return 0;
	}

	@Override
	public StationRunningState createEditableCopy() {
		return null;
	}

	public Map<String, Object> getEditedValues() {
		return null;
	}

	public String getUID() {
		return null;
	}

	public String getValue() {
		return mstrValue;
	}

	public void mergeEdited(IComparableSetupModel<?> mod) {
	}

	public void resetEditedValues() {
	}

}
