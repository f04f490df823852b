/*
 * Tests how AWorkflowActionModel.getDestinationFile and getSourceFile choose files for an
 * ActionCopyModel, using real folders in a JUnit temp directory. The helper action builds a
 * DestinationModel, exports it into a property map and stores only the "destinationXML" entry on
 * the model. The first test combines root, routing folder, kept structure, name macro and
 * overwrite. It covers null when the result already exists, the error for a missing root and the
 * legacy property keys. The second test checks which file an action reads for each kind of item,
 * and for an external file path rendered for the item.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.DestinationModel;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionCopyModel;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.util.StringUtil;

/**
 * Where an action reads its source and writes its result, on real folders.
 */
public class HandlingActionFileTest {

	@TempDir
	Path mdir;

	/**
	 * strRoot, strRouting and strName may be empty or macro text. fKeep appends the source's path
	 * from root below the routing folder, and fOverwrite decides whether an existing result is
	 * returned or refused.
	 */
	private static ActionCopyModel action(final String strRoot, final String strRouting, final String strName, final boolean fKeep, final boolean fOverwrite) throws Exception {
		final ActionCopyModel mod = new ActionCopyModel();
		final DestinationModel dest = new DestinationModel();
		final Map<String, String> map = new HashMap<>();

		dest.setRootFolder(strRoot);
		dest.setRoutingFolder(strRouting);
		dest.setFileName(strName);
		dest.setKeepFolderStructure(fKeep);
		dest.setOverwrite(fOverwrite);
		// exportDestination writes the destination's XML form into the map under "destinationXML",
		// and only that entry is given to the model.
		DestinationModel.exportDestination(dest, map, null);
		mod.setModelProperty("destinationXML", map.get("destinationXML"), false);
		return mod;
	}

	@Test
	public void destinationsAreMadeBelowTheRoot() throws Exception {
		final File folderOut = mdir.resolve("out").toFile();
		final FTFile fileSource = new FTFile(mdir.resolve("in/x/y/report.pdf").toFile());
		final HandlingTestHandler handler = new HandlingTestHandler(fileSource);

		// The && chain stops at the first failing step, so any setup failure shows as one false
		// assertion.
		assertTrue(folderOut.mkdir() && fileSource.getParentFile().mkdirs() && fileSource.getFile().createNewFile());
		// "x/y" is the part that kept structure recreates under the routing folder.
		fileSource.setPathFromRoot("x/y");
		handler.setStrongBucketValue("customer", new BucketString("ACME"));
		// routing folder and kept structure are made; the name macro is rendered for the source
		final ActionCopyModel mod = action(folderOut.getPath(), "%BUCKET[customer]%", "%F%-copy.%E%", true, false);
		// Traced: root out, routing %BUCKET[customer]% gives ACME, kept structure adds x/y, and
		// %F%-copy.%E% on report.pdf gives report-copy.pdf.
		final String strExpected = folderOut.getPath() + "/ACME/x/y/report-copy.pdf";

		// The call also creates the missing folders ACME/x/y, which the next assertion checks.
		assertEquals(strExpected, AWorkflowActionModel.getDestinationFile(mod, handler, fileSource, fileSource, null).getFilePath());
		assertTrue(new File(folderOut, "ACME/x/y").isDirectory());
		// an existing result is not overwritten unless asked for
		assertTrue(new File(strExpected).createNewFile());
		// The result file now exists and overwrite is false, so no destination is returned.
		assertNull(AWorkflowActionModel.getDestinationFile(mod, handler, fileSource, fileSource, null));
		// The same settings with overwrite true return the existing path.
		assertEquals(strExpected, AWorkflowActionModel.getDestinationFile(action(folderOut.getPath(), "%BUCKET[customer]%", "%F%-copy.%E%", true, true), handler, fileSource, fileSource, null)
				.getFilePath());
		// no structure, no name change: the source name in the root
		assertEquals(folderOut.getPath() + "/report.pdf", AWorkflowActionModel.getDestinationFile(action(folderOut.getPath(), "", "", false, false), handler, fileSource, fileSource, null)
				.getFilePath());
		// no root: the folder of the source
		assertEquals(mdir.resolve("in/x/y/report.pdf").toString(), AWorkflowActionModel.getDestinationFile(action("", "", "", false, true), handler, fileSource, fileSource, null).getFilePath());
		// a root that is not there
		assertEquals(WorkflowRuntimeError.DESTINATION_NOT_FOUND, assertThrows(WorkflowRuntimeException.class, () -> AWorkflowActionModel.getDestinationFile(action(folderOut.getPath()
				+ "/missing", "", "", false, true), handler, fileSource, fileSource, null)).getRuntimeError());
		// legacy destination keys are read as the destination
		final ActionCopyModel modLegacy = new ActionCopyModel();

		// Legacy form with separate rootFolder, nameChange and overWrite keys; n_%F%.txt on
		// report.pdf renders as n_report.txt.
		modLegacy.setXML(StringUtil.getXMLRootElement("<propertyModel class=\"x\"><property key=\"rootFolder\">" + folderOut.getPath() + "</property><property key=\"nameChange\">"
				+ "n_%F%.txt</property><property key=\"overWrite\">true</property></propertyModel>"));
		assertEquals(folderOut.getPath() + "/n_report.txt", AWorkflowActionModel.getDestinationFile(modLegacy, handler, fileSource, fileSource, null).getFilePath());
		// After the call, the legacy rootFolder key reads as empty on the model.
		assertEquals("", modLegacy.getModelProperty("rootFolder", ""));
	}

	@Test
	public void theSourceIsTheItemOrAnExternalFile() throws Exception {
		final File fileAttachment = mdir.resolve("att.pdf").toFile();
		final FTFile file = new FTFile(mdir.resolve("a.pdf").toFile());
		final LEmailData email = (LEmailData) ItemWrapperUtil.getItem("<lemailData object-id=\"m-1\"><attachments><EmailAttachment object-id=\"a-1\">" + fileAttachment.getPath()
				+ "</EmailAttachment></attachments></lemailData>");
		final HandlingTestHandler handler = new HandlingTestHandler(email);
		final ActionCopyModel mod = new ActionCopyModel();
		final WorkflowActionSourceModel source = new WorkflowActionSourceModel();

		// A plain file item is returned as the same instance, not a copy.
		assertSame(file, AWorkflowActionModel.getSourceFile(mod, handler, file));
		// An LFtpFile is wrapped in an FTFile whose getFTPFile keeps the remote path.
		assertEquals("/ftp/b.txt", AWorkflowActionModel.getSourceFile(mod, handler, new LFtpFile("/ftp/b.txt", new org.json.JSONObject())).getFTPFile().getFilePath());
		assertEquals(fileAttachment.getPath(), AWorkflowActionModel.getSourceFile(mod, handler, email.getAttachments().get(0)).getFilePath());
		// No item gives no source file.
		assertNull(AWorkflowActionModel.getSourceFile(mod, handler, null));
		// an external file, its path rendered for the item
		handler.setStrongBucketValue("folder", new BucketString(mdir.toString()));
		source.setSourceType(WorkflowActionSourceType.EXTERNAL_FILE);
		// The surrounding spaces and the macros are handled: the bucket gives mdir and %F% on
		// a.pdf gives a, so the expected result is mdir/a.xml.
		source.setExternalFilePath(" %BUCKET[folder]%/%F%.xml ");
		mod.setActionSource(source);
		assertEquals(mdir.resolve("a.xml").toString(), AWorkflowActionModel.getSourceFile(mod, handler, file).getFilePath());
	}
}
