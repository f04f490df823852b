/*
 * Live counters and the running state of one workflow, as seen while it runs, held together with
 * the setup model they belong to. The interface extends Serializable, so implementations can be
 * sent or stored with their state.
 */
package se.obmevo.corbit.common;

import java.io.Serializable;

public interface ILiveWorkflowModel extends Serializable {

	public int getHandledErrorCount();

	public int getHandledIgnoredCount();

	public int getHandledOkCount();

	public int getProcessingCount();

	public int getQueueCount();

	public StationRunningState getRunningState();

	public int getSuspendedCount();

	public long getTimeToStart();

	public WorkflowSetupModel getWorkflowSetupModel();

	public boolean isRunning();

	/**
	 * The count setters return the model so that calls can be chained; setRunningState and
	 * setTimeToStart return void and end such a chain.
	 */
	public ILiveWorkflowModel setHandledErrorCount(final int iHandledErrorCount);

	public ILiveWorkflowModel setHandledIgnoredCount(final int iHandledIgnoredCount);

	public ILiveWorkflowModel setHandledOkCount(final int iHandledOkCount);

	public ILiveWorkflowModel setProcessingCount(final int iProcessingCount);

	public ILiveWorkflowModel setQueueCount(final int iQueueCount);

	public void setRunningState(final StationRunningState state);

	public ILiveWorkflowModel setSuspendedCount(final int iSuspendedCount);

	public void setTimeToStart(final long lTime);

}
