/*
 * Concrete HandlingModel used by the handling tests. Its item constructor fixes the workflow ID
 * "workflow-1" and source ID "source-1", which the tests expect after reloading. The source and
 * workflow are plain public fields that a test assigns, and getSource and getWorkflow return them.
 * Log messages are collected in mlstLog for inspection. The nested Workflow keeps a single setup
 * model, so changes made to it persist.
 */
package se.obmevo.corbit.common;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import se.obmevo.IItemWrapper;
import se.obmevo.core.ftp.LFtpFile;

/**
 * A handler as a caller of the library makes one: a concrete {@link HandlingModel} that knows its
 * workflow and source and keeps what it logs.
 */
public class HandlingTestHandler extends HandlingModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Each entry is the level, the message and, when present, the throwable, separated by spaces.
	 */
	public final List<String> mlstLog = new ArrayList<>();
	/**
	 * transient: the workflow and source are left out of Java serialization and are set again by
	 * the test.
	 */
	public transient LiveWorkflowModel mworkflow;
	public transient AWorkflowSourceModel msource;

	public HandlingTestHandler() {
		super();
	}

	public HandlingTestHandler(final IItemWrapper item) {
		// The fixed IDs are the ones compared after the XML round trip.
		super("workflow-1", "source-1", item, null, null);
	}

	@Override
	public FTFile getLocalFtpFile(final LFtpFile objFtpFile, final boolean fLoadIfNeeded) {
		// Always null: this handler never provides a local copy of an FTP file.
		return null;
	}

	@Override
	public AWorkflowSourceModel getSource() {
		return msource;
	}

	@Override
	public LiveWorkflowModel getWorkflow() {
		return mworkflow;
	}

	@Override
	public void log(final Level level, final String strMessage, final Throwable t) {
		mlstLog.add(level + " " + strMessage + (t == null ? "" : " " + t));
	}

	/**
	 * A running workflow with its setup.
	 */
	public static class Workflow extends LiveWorkflowModel {

		private static final long serialVersionUID = 1L;

		/**
		 * Created once per workflow, so a setUsingCache call stays in effect for later handling
		 * reports.
		 */
		private final WorkflowSetupModel mmodSetup = new WorkflowSetupModel();

		@Override
		public WorkflowSetupModel getWorkflowSetupModel() {
			return mmodSetup;
		}
	}
}
