/*
 * Runs one shared scenario against a real FTP server and a real SFTP server, each started on
 * loopback over the temporary folder mhome, so every remote change can be checked on local disk.
 * checkRemoteFile takes the running server's connection and wraps remote paths in FTFile over
 * LFtpFile. It then walks one file through read, folder creation, write and append, modification
 * time, local download, rename, XML round trip and delete. Each step builds on the one before:
 * fileB exists only after the write, fileC only after the rename, and the XML is loaded after
 * disconnecting, so the loaded file has to connect again.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.IItemWrapper;
import se.obmevo.core.LUtil;
import se.obmevo.core.ftp.AFTPConnection;
import se.obmevo.core.ftp.FtpTestServers;
import se.obmevo.core.ftp.LFtpFile;

/**
 * A remote file through FTFile and LFtpFile against real FTP and SFTP servers on loopback.
 */
class FtpFileTest {

	/**
	 * Root folder of the test server. A remote path such as "/a.txt" is mhome/a.txt, which lets
	 * the assertions inspect the server side through Files.
	 */
	@TempDir
	Path mhome;
	/**
	 * Key folder handed to the server start calls: the third argument for FTP and the second for
	 * SFTP.
	 */
	@TempDir
	Path mkeys;

	/**
	 * Reads the whole stream as UTF-8 text and closes it before returning, through
	 * try-with-resources.
	 */
	private static String read(final FTFile file) throws Exception {
		try (InputStream input = file.inputStream()) {
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Read, make folders, write and append, set and read the modification time, download, rename,
	 * the XML form loaded back and used, delete.
	 */
	private void checkRemoteFile(final AFTPConnection conn) throws Exception {
		Files.writeString(mhome.resolve("a.txt"), "hello");

		final FTFile fileA = new FTFile(new LFtpFile("/a.txt", conn.toJSON()));

		assertEquals("hello", read(fileA));
		// "hello" is five bytes in UTF-8, so the reported length is 5.
		assertEquals(5, fileA.getLength());
		assertTrue(fileA.isFile() && fileA.fileExists() && fileA.canRead());

		// folders
		final FTFile folder = new FTFile(new LFtpFile("/out/x/y", conn.toJSON()));

		assertTrue(folder.mkdirs());
		assertTrue(Files.isDirectory(mhome.resolve("out/x/y")));
		// A second mkdirs on a folder that already exists reports false.
		assertFalse(folder.mkdirs(), "already there");
		assertTrue(folder.isDirectory());

		// write, append
		final FTFile fileB = folder.appendFileName("b.dat");

		assertEquals("/out/x/y/b.dat", fileB.getFilePath());
		assertEquals("y", fileB.getParentFileName());
		// writeFile returns the count of bytes copied from the stream, here 3.
		assertEquals(3, fileB.writeFile(new ByteArrayInputStream(new byte[] { 1, 2, 3 })));
		// outputStream(true) appends, so 4 and 5 land after 1, 2, 3, giving five bytes in all.
		try (OutputStream output = fileB.outputStream(true)) {
			output.write(new byte[] { 4, 5 });
		}
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Files.readAllBytes(mhome.resolve("out/x/y/b.dat")));
		assertEquals(5, fileB.fileSize());
		// copyWithParent gives the folder /out/x/y, whose only entry is b.dat.
		assertArrayEquals(new String[] { "b.dat" }, fileB.copyWithParent().listFileNames());

		// modification time: the server keeps seconds
		final long lTime = 1_500_000_000_000L;

		// 1_500_000_000_000 ms is a whole number of seconds, so it comes back unchanged from a
		// server that keeps seconds.
		fileB.setLastModifiedTime(lTime);
		assertEquals(lTime, fileB.lastModified());
		assertEquals(lTime, Files.getLastModifiedTime(mhome.resolve("out/x/y/b.dat")).toMillis());

		// local copy
		fileB.ensureLocalFile();

		final File fileLocal = fileB.getLocalFile();

		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Files.readAllBytes(fileLocal.toPath()));
		assertEquals(lTime, fileLocal.lastModified());
		assertEquals("b.dat", fileLocal.getName());

		// a changed remote file is fetched again
		Files.write(mhome.resolve("out/x/y/b.dat"), new byte[] { 9 });
		// The server file was just overwritten with one byte, so getLocalFile fetches it again and
		// returns {9} rather than the earlier copy.
		assertArrayEquals(new byte[] { 9 }, Files.readAllBytes(fileB.getLocalFile().toPath()));

		// rename
		final FTFile fileC = fileB.copyWithFileName("c.dat");

		assertTrue(fileB.renameTo(fileC));
		assertFalse(fileB.fileExists());
		assertTrue(fileC.fileExists());
		assertTrue(Files.exists(mhome.resolve("out/x/y/c.dat")));

		// the XML form, read back after the connection is closed, connects again
		final String strXML = LUtil.formatXML(fileC.toXML());

		// Closing the connection first means the item loaded from XML must open its own
		// connection.
		conn.disconnect();

		final IItemWrapper item = ItemWrapperUtil.getItem(strXML);

		assertTrue(item instanceof FTFile);

		final FTFile fileLoaded = (FTFile) item;

		assertEquals(fileC.getObjectID(), fileLoaded.getObjectID());
		assertEquals("/out/x/y/c.dat", fileLoaded.getFilePath());
		// Length 1 is the single byte 9 written straight to disk before the rename.
		assertEquals(1, fileLoaded.getLength());
		assertNotNull(fileLoaded.getFTPFile());
		try (OutputStream output = fileLoaded.outputStream(true)) {
			output.write(8);
		}
		// Appending one byte to the one already there gives 2.
		assertEquals(2, fileLoaded.fileSize());

		final LFtpFile fileFtpLoaded = (LFtpFile) ItemWrapperUtil.getItem(LUtil.formatXML(fileLoaded.getFTPFile().toXML()));

		// The LFtpFile's own XML form also reconnects, and it reads both bytes, 9 then 8.
		assertArrayEquals(new byte[] { 9, 8 }, fileFtpLoaded.inputStream().readAllBytes());

		// delete a file, then the folder
		assertTrue(fileLoaded.deleteFile());
		assertFalse(Files.exists(mhome.resolve("out/x/y/c.dat")));
		assertFalse(fileLoaded.fileExists());
		assertTrue(folder.deleteFile());
		assertFalse(Files.exists(mhome.resolve("out/x/y")));
		// Only y was removed, so the grandparent /out still lists x.
		assertEquals(Arrays.asList("x"), Arrays.asList(folder.copyWithParent().copyWithParent().listFileNames()));
	}

	@Test
	void remoteFileOverFtp() throws Exception {
		// try-with-resources stops the server even when an assertion in the check fails.
		try (FtpTestServers.Running server = FtpTestServers.startFtp(mhome, null, mkeys)) {
			checkRemoteFile(server.connection());
		}
	}

	@Test
	void remoteFileOverSftp() throws Exception {
		// Same scenario over SFTP, with the key folder passed in the other position.
		try (FtpTestServers.Running server = FtpTestServers.startSftp(mhome, mkeys, null)) {
			checkRemoteFile(server.connection());
		}
	}
}
