/*
 * Models a timer-driven workflow source with no files behind it: its schedule is a SECONDLY task
 * with interval 300, set while silent mode is on. Every file query answers false or 0,
 * configuration checks return an empty list, and no runtime errors are offered.
 */
package se.obmevo.corbit.common.wcomponent.source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.IStationComponentConfigurationNote;
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.corbit.common.WorkflowRuntimeError;

/**
 * The source which provides a timer function
 */
public class SourceTimerModel extends AWorkflowSourceModel {

  private static final long serialVersionUID = 1L;

  public SourceTimerModel() {
    setSilent(true);
    setSchedule(new ScheduleModel(ScheduleTask.SECONDLY).setInterval(300));
    setSilent(false);
  }

  @Override
  public List<IStationComponentConfigurationNote> checkConfiguration(Map<String, String> mapProp) {
    List<IStationComponentConfigurationNote> lst = new ArrayList<>();
    return lst;
  }

  /**
   * Leaves the list untouched, so this source offers no error-handling choices.
   */
  @Override
  public void createPossibleErrors(List<WorkflowRuntimeError> lst) {
    // NOOP
  }

  @Override
  public String getClassID() {
    return "system.source.timer";
  }

  @Override
  public int getFolderFileCount(String strPath) {
    return 0;
  }

  @Override
  public boolean hasFile(String strPath) {
    return false;
  }

  @Override
  public boolean sourceItemExists(IItemWrapper sourceItem){
    return false;
  }
}
