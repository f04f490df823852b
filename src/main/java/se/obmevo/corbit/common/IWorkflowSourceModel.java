package se.obmevo.corbit.common;

import java.io.File;

/**
 * This interface should be implemented by all workflow components that can fetch files
 * from some source, e.g. a folder scan component.
 */
public interface IWorkflowSourceModel extends IWComponentModel {

	/** Add source listener. */
	public void addSourceListener(final IWorkflowSourceListener listener);

	/**
	 * This method will be called by the workflow source executor if a file has
	 * been deleted.
	 */
	public void fileDeleted(final File file);

	/**
	 * This method will be called by the workflow source executor if a file has
	 * been polled.
	 */
	public void filePolled(final File file);

	/**
	 * Get the schedule to use for this model.
	 * 
	 * @return The schedule or <code>null</code> if not scheduled.
	 */
	public ScheduleModel getSchedule();

	/**
	 * Indicates if the source is folder scanning.
	 * 
	 * @return <code>true</code> if it is scanning source files at an
	 *         interval, <code>false</code> if not.
	 */
	public boolean isAutoFolderScan();

	/**
	 * Indicates if this source should start scanning at activation.
	 *
	 * This value is only checked if the folder is set to scanning.
	 * 
	 * @return <code>true</code> if it should start scanning at activation,
	 *         <code>false</code> if not.
	 */
	public boolean isScanAtActivation();

	/** Remove source listener. */
	public void removeSourceListener(final IWorkflowSourceListener listener);

	/**
	 * Set a schedule.
	 * 
	 * @param schedule A schedule model.
	 */
	public void setSchedule(final ScheduleModel schedule);

}
