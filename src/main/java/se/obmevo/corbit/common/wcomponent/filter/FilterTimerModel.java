/*
 * Timer filter model that reports no configuration notes and runs the base and shared filter
 * property checks.
 */
package se.obmevo.corbit.common.wcomponent.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.IStationComponentConfigurationNote;
import se.obmevo.corbit.common.util.CorbitFilterUtil;

public class FilterTimerModel extends AWorkflowFilterModel {

	private static final long serialVersionUID = 1L;

	
	@Override
	public List<IStationComponentConfigurationNote> checkConfiguration(Map<String, String> mapProp) {
		List<IStationComponentConfigurationNote> lst = new ArrayList<IStationComponentConfigurationNote>();
		return lst;
	}

	@Override
	protected void checkModelPropertiesImpl() {
		// Base checks run first, then CorbitFilterUtil applies the shared filter checks to this
		// model.
		super.checkModelPropertiesImpl();
		CorbitFilterUtil.checkModelProperties(this);
	}
	
	@Override
	public String getClassID() {
		return "system.filter.timer";
	}

}
