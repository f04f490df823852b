/*
 * Tests HandlingModel through HandlingTestHandler in three areas. The first is the saved forms:
 * XML through toXML and setXML, and Java serialization. The second is how compareWorkflowObject
 * ranks a newly detected item against the handler's item. The third is what close removes. The
 * helpers ftp and email build items from XML, so the attributes that drive a comparison (path,
 * modification time, object ID, weak reference) are set directly. Files live in a JUnit temp
 * directory.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.IItemWrapper;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.macro.MacroContainer;
import se.obmevo.core.email.LEmailAttachment;
import se.obmevo.core.email.LEmailData;

/**
 * Handling records: saved and loaded, compared with newly detected items, and closed.
 */
public class HandlingModelTest {

	@TempDir
	Path mdir;

	/**
	 * Builds an LFtpFile from XML with an empty connection and fixed attributes. Its object ID is
	 * path plus time, so two calls with the same arguments give equal IDs, for example
	 * "/in/a.pdf1000".
	 */
	private static IItemWrapper ftp(final String strPath, final long lLastModified) throws Exception {
		return ItemWrapperUtil.getItem("<lftpFile object-id=\"" + strPath + lLastModified + "\"><path>" + strPath + "</path><connection>{}</connection><attributes exists=\"true\" directory=\"false\" size=\"5\" lastMod=\""
				+ lLastModified + "\" read=\"true\" write=\"true\" execute=\"false\"/></lftpFile>");
	}

	/**
	 * Builds an LEmailData from XML whose weakReference flag is set from fWeak.
	 */
	private static IItemWrapper email(final String strID, final boolean fWeak) throws Exception {
		return ItemWrapperUtil.getItem("<lemailData object-id=\"" + strID + "\" weakReference=\"" + fWeak + "\"><subject>s</subject></lemailData>");
	}

	@Test
	public void aHandlerIsSavedAndLoadedWithItsBuckets() throws Exception {
		final File file = mdir.resolve("a.pdf").toFile();
		final HandlingTestHandler handler;
		final HandlingTestHandler handlerLoaded = new HandlingTestHandler();
		final HandlingTestHandler handlerCopy;

		assertTrue(file.createNewFile());
		handler = new HandlingTestHandler(new FTFile(file));
		handler.setStatus(HandlingStatus.PROCESSING);
		handler.setActionCount(3);
		handler.setStrongBucketValue("customer", new BucketString("ACME"));
		handler.setStrongBucketValue("name", CorbitMacroUtil.parseMacroText("%F%-%BUCKET[customer]%"));
		handler.setWeakBucketValue("cache", new Object());
		// Round trip through XML: the loaded handler starts empty and takes everything from the
		// saved form.
		handlerLoaded.setXML(handler.toXML());
		// The name comes from the file a.pdf, and the two IDs from the constructor of
		// HandlingTestHandler.
		assertEquals(Arrays.asList(HandlingStatus.PROCESSING, "a.pdf", "workflow-1", "source-1", handler.getDetectedTime(), handler.getUID()),
				Arrays.asList(handlerLoaded.getStatus(), handlerLoaded.getName(), handlerLoaded.getWorkflowVCID(), handlerLoaded.getSourceVCID(), handlerLoaded.getDetectedTime(),
						handlerLoaded.getUID()));
		assertEquals(new BucketString("ACME"), handlerLoaded.getStrongBucketValue("customer"));
		// The macro bucket survives as a MacroContainer: %F% on a.pdf gives a, and the customer
		// bucket gives ACME.
		assertEquals("a-ACME", CorbitMacroUtil.renderMacro((MacroContainer) handlerLoaded.getStrongBucketValue("name"), handlerLoaded, null, handler.getFile2(), null, null).toString());
		// the weak bucket is not part of the saved form
		assertNull(handlerLoaded.getWeakBucketValue("cache"));
		// Java serialization keeps the action count and the properties
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		// The weak bucket held a plain Object, which does not implement Serializable, so it is
		// emptied before writeObject.
		handler.getWeakBucket().clear();
		try (ObjectOutputStream outObject = new ObjectOutputStream(out)) {
			outObject.writeObject(handler);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			handlerCopy = (HandlingTestHandler) in.readObject();
		}
		assertEquals(3, handlerCopy.getActionCount());
		assertEquals(HandlingStatus.PROCESSING, handlerCopy.getStatus());
	}

	@Test
	public void detectedItemsAreComparedWithTheHandlersItem() throws Exception {
		final HandlingTestHandler handlerFile = new HandlingTestHandler(new FTFile(mdir.resolve("a.pdf").toFile()));
		final HandlingTestHandler handlerFtp = new HandlingTestHandler(ftp("/in/a.pdf", 1000));
		final HandlingTestHandler handlerEmail = new HandlingTestHandler(email("m-1", false));
		final HandlingTestHandler handlerWeak = new HandlingTestHandler(email("m-1", true));

		assertEquals(HandlerComparison.EQUAL, handlerFile.compareWorkflowObject(new FTFile(mdir.resolve("a.pdf").toFile()), false));
		assertEquals(HandlerComparison.NOT_EQUAL, handlerFile.compareWorkflowObject(new FTFile(mdir.resolve("b.pdf").toFile()), false));
		// An FTP item with the same path as the local file is still not equal, because the kind of
		// item counts as well as the path.
		assertEquals(HandlerComparison.NOT_EQUAL, handlerFile.compareWorkflowObject(ftp(mdir.resolve("a.pdf").toString(), 1000), false));
		// This overload takes another handler and compares the items the two handlers hold.
		assertEquals(HandlerComparison.EQUAL, handlerFtp.compareWorkflowObject(new HandlingTestHandler(ftp("/in/a.pdf", 1000))));
		// Same path but modification time 2000 against 1000 gives MOD_TIME_DIFF rather than
		// NOT_EQUAL.
		assertEquals(HandlerComparison.MOD_TIME_DIFF, handlerFtp.compareWorkflowObject(ftp("/in/a.pdf", 2000), false));
		assertEquals(HandlerComparison.NOT_EQUAL, handlerFtp.compareWorkflowObject(ftp("/in/b.pdf", 1000), false));
		assertEquals(HandlerComparison.EQUAL, handlerEmail.compareWorkflowObject(email("m-1", false), false));
		assertEquals(HandlerComparison.NOT_EQUAL, handlerEmail.compareWorkflowObject(email("m-2", false), false));
		// Two weak references to the same message ID compare as EQUAL_WEAK_REFERENCE.
		assertEquals(HandlerComparison.EQUAL_WEAK_REFERENCE, handlerWeak.compareWorkflowObject(new HandlingTestHandler(email("m-1", true))));
		// A weak-reference handler meeting a strong copy of the same message gives
		// MOD_TIME_DIFF_NOT_WEAK.
		assertEquals(HandlerComparison.MOD_TIME_DIFF_NOT_WEAK, handlerWeak.compareWorkflowObject(email("m-1", false), false));
		// Two timer objects are never EQUAL; they always count as a time difference.
		assertEquals(HandlerComparison.MOD_TIME_DIFF, new HandlingTestHandler(new FTTimerObject()).compareWorkflowObject(new FTTimerObject(), false));
		// A handler with no item compared with null, with the flag true, gives MOD_TIME_DIFF.
		assertEquals(HandlerComparison.MOD_TIME_DIFF, new HandlingTestHandler().compareWorkflowObject(null, true));
		// a handler loaded from XML has no source object
		assertEquals(HandlerComparison.NOT_EQUAL, new HandlingTestHandler().compareWorkflowObject(new FTFile(mdir.resolve("a.pdf").toFile()), false));
		// a rewritten file differs in modification time from the item kept, also from one read from XML
		final File fileA = mdir.resolve("a.txt").toFile();
		final FTFile fileLoaded = new FTFile();

		// Modification times are set explicitly to 1,000,000 and later 2,000,000 ms, so the
		// difference does not depend on clock resolution.
		assertTrue(fileA.createNewFile() && fileA.setLastModified(1_000_000L));
		final HandlingTestHandler handlerA = new HandlingTestHandler(new FTFile(fileA));

		// fileLoaded takes its time from the XML written while the file still had 1,000,000.
		fileLoaded.fromXML(new FTFile(fileA).toXML());
		assertTrue(fileA.setLastModified(2_000_000L));
		assertEquals(HandlerComparison.MOD_TIME_DIFF, handlerA.compareWorkflowObject(new FTFile(fileA), false));
		// The loaded FTFile keeps the saved time and does not read the newer one from disk.
		assertEquals(1_000_000L, fileLoaded.getLastModified());
	}

	@Test
	public void closeRemovesTheTemporaryFiles() throws Exception {
		final File folderLocal = mdir.resolve("L-1").toFile();
		final File fileAttachment = new File(folderLocal, "att.pdf");
		final File fileTemp = mdir.resolve("download.tmp").toFile();
		final LEmailData email;
		final HandlingTestHandler handler;

		assertTrue(folderLocal.mkdir() && fileAttachment.createNewFile() && fileTemp.createNewFile());
		email = (LEmailData) ItemWrapperUtil.getItem("<lemailData object-id=\"m-1\"><attachments><EmailAttachment object-id=\"a-1\">" + fileAttachment.getPath()
				+ "</EmailAttachment></attachments></lemailData>");
		handler = new HandlingTestHandler(email);
		final LEmailAttachment att = email.getAttachments().get(0);

		// The local file of an attachment is its stored path, and asking for it marks a-1 as
		// downloaded.
		assertEquals(fileAttachment.getPath(), handler.getLocalAttachmentFile(att).getFilePath());
		assertTrue(handler.isDownloaded("a-1"));
		handler.addFileToDeleteAfterHandling(fileTemp);
		// close deletes the attachment, its folder L-1 and the file registered for deletion,
		// clears the downloaded state and leaves mdir in place.
		handler.close();
		assertFalse(fileAttachment.exists() || folderLocal.exists() || fileTemp.exists());
		assertTrue(mdir.toFile().exists());
		assertFalse(handler.isDownloaded("a-1"));
	}
}
