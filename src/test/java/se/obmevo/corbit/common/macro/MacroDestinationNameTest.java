/*
 * Renders a destination name template for a temporary folder and creates files between renders,
 * showing how the name changes once its target exists.
 */
package se.obmevo.corbit.common.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.FileItem;

/**
 * Destination names with INDEX, FREE_INDEX and DUPLICATE_FILE_EXTRA against a real folder.
 */
public class MacroDestinationNameTest {

	@TempDir
	Path mdir;

	private String name(final String strTemplate, final int iIndex) throws Exception {
		// Only the destination folder and the index are given; every other argument is null, and
		// the last one is -1.
		return CorbitMacroUtil.renderFilePathMacro(CorbitMacroUtil.parseMacroText(strTemplate), null, null, null, null, new FileItem(mdir.toFile()), null, null, iIndex, -1);
	}

	@Test
	public void duplicateNamesGetTheFirstFreeIndex() throws Exception {
		final String strTemplate = "scan_%INDEX%%DUPLICATE_FILE_EXTRA[_%FREE_INDEX%]%.pdf";

		// The folder is empty, so DUPLICATE_FILE_EXTRA adds nothing.
		assertEquals("scan_7.pdf", name(strTemplate, 7));
		assertTrue(new File(mdir.toFile(), "scan_7.pdf").createNewFile());
		// scan_7.pdf now exists, so the extra part is appended with FREE_INDEX 1. Index 8 has no
		// clash.
		assertEquals("scan_7_1.pdf|scan_8.pdf", name(strTemplate, 7) + "|" + name(strTemplate, 8));
		assertTrue(new File(mdir.toFile(), "scan_7_1.pdf").createNewFile());
		// scan_7_1.pdf exists too, so the first free index is 2.
		assertEquals("scan_7_2.pdf", name(strTemplate, 7));
	}
}
