/*
 * Tests a folder source whose detected items are stored by an ExampleSourceUtil installed as the
 * global source util. Items are added through the util under the source's VIID and read back
 * through the source. The test fires each listener event and checks the order it was recorded in,
 * then reports handling start and end with and without a workflow cache. It also removes an item
 * through a handler that reports its file removed. The source util is static, so it is cleared
 * after every test.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.corbit.common.example.ExampleSourceUtil;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.corbit.common.util.CorbitSourceUtil;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;

/**
 * A source's detected items kept by a caller's source util, the handling reports on them and the
 * source listeners.
 */
public class HandlingSourceTest {

	@TempDir
	Path mdir;

	@AfterEach
	public void removeSourceUtil() {
		// setSourceUtil is a static setting; clearing it keeps the installed util from reaching
		// later tests.
		CorbitSourceUtil.setSourceUtil(null);
	}

	/**
	 * Keeps what the source tells; answers questions about message "m-1" with yes.
	 */
	private static class Listener implements IWorkflowSourceListener {

		/**
		 * Events in the order they arrived, as short strings such as "file a.pdf d-1".
		 */
		final List<String> mlst = new ArrayList<>();

		@Override
		public boolean sourceHandleAsset(final AWorkflowSourceModel source, final PortfolioAssetModel asset, final SourceDetectedItem item) {
			// Each handle method returns the result of List.add, which an ArrayList always gives
			// as true.
			return mlst.add("asset");
		}

		@Override
		public boolean sourceHandleEmail(final AWorkflowSourceModel source, final LEmailData emailData, final SourceDetectedItem item) {
			return mlst.add("email " + emailData.getObjectID());
		}

		@Override
		public boolean sourceHandleFile(final AWorkflowSourceModel source, final FTFile file, final SourceDetectedItem item) {
			return mlst.add("file " + file.getName() + " " + item.getUID());
		}

		@Override
		public boolean sourceHandleFTPFile(final AWorkflowSourceModel source, final LFtpFile file, final SourceDetectedItem item) {
			return mlst.add("ftp " + file.getFilePath());
		}

		@Override
		public boolean sourceHandleQuestion(final AWorkflowSourceModel source, final String strQuestion) {
			// Only the message ID "m-1" gets a yes; every other question gets no.
			return "m-1".equals(strQuestion);
		}

		@Override
		public boolean sourceHandleTimer(final AWorkflowSourceModel source) {
			return mlst.add("timer");
		}

		@Override
		public void sourceRuntimeError(final AWorkflowSourceModel source, final WorkflowRuntimeError error, final String strAddition) {
			mlst.add("error " + error + " " + strAddition);
		}

		@Override
		public void sourceScanning(final AWorkflowSourceModel source, final boolean fScanning) {
			mlst.add("scanning " + fScanning);
		}

		@Override
		public void sourceWaiting(final AWorkflowSourceModel source, final boolean fWaiting) {
			mlst.add("waiting " + fWaiting);
		}
	}

	@Test
	public void detectedItemsAreReportedAndRemoved() throws Exception {
		final ExampleSourceUtil util = ExampleSourceUtil.install();
		final SourceFolderModelFixture source = new SourceFolderModelFixture();
		final File file = mdir.resolve("a.pdf").toFile();
		final FTFile item = new FTFile(file);
		final HandlingTestHandler.Workflow workflow = new HandlingTestHandler.Workflow();
		final Listener listener = new Listener();

		assertTrue(file.createNewFile());
		source.setHotfolder(mdir.toString());
		for (final String strUID : new String[] { "d-1", "d-2", "d-3" }) {
			// Three detected items share one FTFile object and differ only in UID, all stored
			// under this source's VIID.
			util.addSourceDetectedItem(source.getVIID(), new SourceDetectedItem(strUID, item, "a.pdf", mdir.toString(), "", file.lastModified(), 0));
		}
		// The source reads its items back from the installed util, so the three added there are
		// visible here.
		assertEquals(3, source.getDetectedItems().size());
		assertSame(item, source.getDetectedItem("d-2").getObject());
		// the listeners are told to handle the items
		source.addSourceListener(listener);
		source.fireScanning(true);
		source.fireHandleFile(item, source.getDetectedItem("d-1"));
		source.fireHandleEmail((LEmailData) ItemWrapperUtil.getItem("<lemailData object-id=\"m-1\"/>"), null);
		source.fireHandleTimer();
		source.fireRuntimeError(WorkflowRuntimeError.DESTINATION_NOT_FOUND, "x");
		// The fire calls reach the listener in call order, and the email event fires even with no
		// detected item.
		assertEquals("[scanning true, file a.pdf d-1, email m-1, timer, error DESTINATION_NOT_FOUND x]", listener.mlst.toString());
		assertTrue(source.fireEmailHandleQuestion("m-1"));
		assertFalse(source.fireEmailHandleQuestion("m-2"));
		source.removeSourceListener(listener);
		source.fireHandleTimer();
		// After removeSourceListener the second timer event is not recorded, so the count stays 5.
		assertEquals(5, listener.mlst.size());
		// handling start and end; a workflow with a cache keeps the item as detected
		source.reportHandleStart(workflow, "d-1");
		// reportHandleStart stamps a start time, which must be above zero.
		assertTrue(source.getDetectedItem("d-1").getHandleStartTime() > 0);
		workflow.getWorkflowSetupModel().setUsingCache(true);
		// With the workflow's cache on, handling end only stamps a time and the item stays
		// detected.
		source.reportHandleEnd(workflow, "d-1");
		assertTrue(source.getDetectedItem("d-1").getHandleEndTime() > 0);
		workflow.getWorkflowSetupModel().setUsingCache(false);
		// With the cache off, handling end removes the item.
		source.reportHandleEnd(workflow, "d-1");
		assertNull(source.getDetectedItem("d-1"));
		// a handler told that its source file (the detected object) was removed tells the source
		final HandlingTestHandler handler = new HandlingTestHandler(item);

		// getSource of HandlingTestHandler returns this field, so the handler reports to this
		// source.
		handler.msource = source;
		handler.setSourceDetectedItemUID("d-2");
		// The handler reports the removal of the detected object, and the source drops the item
		// whose UID the handler holds, d-2.
		handler.reportRemoved((FTFile) source.getDetectedItem("d-2").getObject());
		assertNull(source.getDetectedItem("d-2"));
		// Only d-3 is left after d-1 and d-2 were removed.
		assertEquals(1, source.getDetectedItems().size());
		source.resetDetectedItems();
		// Resetting clears the items in the util as well, for this VIID.
		assertEquals(0, util.getSourceDetectedItems(source.getVIID()).size());
		// what the folder source knows about its items
		assertTrue(source.sourceItemExists(item) && source.hasFile(file.getPath()));
		// b.pdf was never created, and a timer is not a folder item.
		assertFalse(source.sourceItemExists(new FTFile(mdir.resolve("b.pdf").toFile())) || source.sourceItemExists(new FTTimerObject()));
		// a.pdf is the only file in the hot folder.
		assertEquals(1, source.getFolderFileCount(mdir.toString()));
	}

	/**
	 * The folder source, its protected fire methods reachable from this package.
	 */
	private static class SourceFolderModelFixture extends se.obmevo.corbit.common.wcomponent.source.SourceFolderModel {

		/**
		 * The fixture adds no state of its own; it only widens access to the protected fire
		 * methods.
		 */
		private static final long serialVersionUID = 1L;
	}
}
