/*
 * Writes one folder tree into a temporary home and serves it through the FtpTestServers FTP, FTPS
 * and SFTP servers on loopback, so checkListingAndSizes checks every protocol against the same
 * expected listings and sizes. Other tests build a connection from an FTP action's settings after
 * an XML round trip, and let a shared connection outlast the server's idle limit. One more checks
 * how a wrong password and a closed port fail, both in FTPUtil and in LFtpFile. A new tree is
 * written before each test, and each server is closed by try-with-resources.
 */
package se.obmevo.corbit.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.corbit.common.wcomponent.action.ActionFTPModel;
import se.obmevo.core.ftp.AFTPConnection;
import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.FTPSConnectionStrategy;
import se.obmevo.core.ftp.FtpTestServers;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.core.ftp.SFTPAuthType;

/**
 * FTPUtil listing and sizes against real FTP, FTPS and SFTP servers on loopback, and the errors a
 * caller catches.
 */
class FtpUtilTest {

	/**
	 * Served as the home folder of every test server.
	 */
	@TempDir
	Path mhome;
	/**
	 * Holds the keys the servers need and, in the key test, the generated client key pair.
	 */
	@TempDir
	Path mkeys;

	@BeforeEach
	void makeTree() throws IOException {
		// Sizes chosen for the checks: a.txt 5 bytes, .hidden 1, empty.txt 0, sub/b.bin 10 and
		// sub/deep/c.txt 3.
		Files.writeString(mhome.resolve("a.txt"), "hello");
		Files.writeString(mhome.resolve(".hidden"), "x");
		Files.writeString(mhome.resolve("empty.txt"), "");
		Files.createDirectories(mhome.resolve("sub/deep"));
		Files.write(mhome.resolve("sub/b.bin"), new byte[10]);
		Files.writeString(mhome.resolve("sub/deep/c.txt"), "abc");
		// The test servers can't list the LOCKED folder, which is what gives its size of -1 below.
		Files.createDirectories(mhome.resolve(FtpTestServers.LOCKED));
		Files.writeString(mhome.resolve(FtpTestServers.LOCKED + "/d.txt"), "dddd");
		Files.createDirectories(mhome.resolve("emptydir"));
	}

	/**
	 * A sorted set, so the comparison ignores the order in which the server lists names.
	 */
	private static Set<String> names(final List<LFtpFile> lst) {
		final Set<String> set = new TreeSet<>();

		for (final LFtpFile file : lst) {
			set.add(file.getFileName());
		}

		return set;
	}

	/**
	 * Both flags of listFiles, and getSize of a file, a folder (count and detailed), an empty folder and
	 * a folder that can't be listed.
	 */
	private static void checkListingAndSizes(final AFTPConnection conn) throws Exception {
		// Of the two flags, the first leaves out hidden names such as .hidden and the second
		// leaves out entries whose size is zero.
		assertEquals(Set.of("a.txt", ".hidden", "empty.txt", "sub", FtpTestServers.LOCKED, "emptydir"), names(FTPUtil.listFiles(conn, "/", false, false)));
		assertEquals(Set.of("a.txt", "empty.txt", "sub", FtpTestServers.LOCKED, "emptydir"), names(FTPUtil.listFiles(conn, "/", true, false)));
		// zero-sized: the empty file and the empty folder (0 entries); the locked folder counts -1
		assertEquals(Set.of("a.txt", ".hidden", "sub", FtpTestServers.LOCKED), names(FTPUtil.listFiles(conn, "/", false, true)));
		assertEquals(Set.of("a.txt", "sub", FtpTestServers.LOCKED), names(FTPUtil.listFiles(conn, "/", true, true)));

		// The listing of a subfolder is used here to check what one listed file carries.
		final LFtpFile fileListed = FTPUtil.listFiles(conn, "/sub", false, false).stream().filter(f -> f.getFileName().equals("b.bin")).findFirst().get();

		// The listed file has its full path under the listed folder.
		assertEquals("/sub/b.bin", fileListed.getFilePath());
		assertEquals(10, fileListed.getLength());
		assertTrue(fileListed.isFile());

		assertEquals(5, FTPUtil.getSize(conn, "/a.txt", false));
		// Without the detailed flag a folder's size is its entry count: sub holds b.bin and deep,
		// so 2. With the flag the bytes below it are added up: 10 + 3 = 13.
		assertEquals(2, FTPUtil.getSize(conn, "/sub", false));
		assertEquals(13, FTPUtil.getSize(conn, "/sub", true));
		assertEquals(0, FTPUtil.getSize(conn, "/emptydir", false));
		assertEquals(-1, FTPUtil.getSize(conn, "/" + FtpTestServers.LOCKED, false));
		// The locked folder can't be counted, giving -1, and it adds nothing to a detailed sum.
		assertEquals(0, FTPUtil.getSize(conn, "/" + FtpTestServers.LOCKED, true));
		// The root in detail: a.txt 5, .hidden 1 and sub 13, with zero for empty.txt, the locked
		// folder and emptydir.
		assertEquals(5 + 1 + 13, FTPUtil.getSize(conn, "/", true));
	}

	@Test
	void listAndSizeOverFtp() throws Exception {
		try (FtpTestServers.Running server = FtpTestServers.startFtp(mhome, null, mkeys)) {
			checkListingAndSizes(server.connection());
		}
	}

	@Test
	void listAndSizeOverFtpWithoutMlst() throws Exception {
		// The last argument turns MLST off, so listings are made without it and must still give
		// the same names and sizes.
		try (FtpTestServers.Running server = FtpTestServers.startFtp(mhome, null, mkeys, 300, false)) {
			checkListingAndSizes(server.connection());
		}
	}

	@Test
	void listAndSizeOverSftp() throws Exception {
		try (FtpTestServers.Running server = FtpTestServers.startSftp(mhome, mkeys, null)) {
			checkListingAndSizes(server.connection());
		}
	}

	/**
	 * The connection settings of an FTP action (kept through its XML form) to FTPS with implicit and
	 * explicit security, and to SFTP with a key instead of the password.
	 */
	private static AFTPConnection connectionFromAction(final FTPConnectionType type, final int iPort, final FTPSConnectionStrategy strategy, final String strPrivateKeyPath)
			throws Exception {
		// mod holds the settings and modLoaded is filled from mod's XML, so only what survives the
		// XML form reaches the connection.
		final ActionFTPModel mod = new ActionFTPModel();
		final ActionFTPModel modLoaded = new ActionFTPModel();

		mod.setFTPConnectionType(type);
		mod.setFTPServerAddress("127.0.0.1");
		mod.setFTPServerPort(iPort);
		mod.setFTPUser(FtpTestServers.USER);
		// With a key the password is left empty, so a successful listing shows the key was used.
		mod.setFTPPassword(strPrivateKeyPath == null ? FtpTestServers.PASSWORD : "");
		mod.setFTPSConnectionStrategy(strategy);
		// Active mode is used rather than passive.
		mod.setFTPPassive(false);
		if (strPrivateKeyPath != null) {
			mod.setSFTPAuthType(SFTPAuthType.PUBLIC_KEY);
			mod.setSFTPAuthPublicKeyPrivateKeyPath(strPrivateKeyPath);
		}
		modLoaded.setXML(mod.toXML());

		// The connection is built from the loaded model's properties read as JSON.
		return AFTPConnection.fromJSON(new JSONObject(modLoaded.getModelProperties()));
	}

	@Test
	void listWithActionSettingsOverFtpsAndSftpKey() throws Exception {
		// One server per strategy, each closed before the next starts.
		for (final FTPSConnectionStrategy strategy : new FTPSConnectionStrategy[] { FTPSConnectionStrategy.IMPLICIT_SSL, FTPSConnectionStrategy.EXPLICIT_TLS }) {
			try (FtpTestServers.Running server = FtpTestServers.startFtp(mhome, strategy, mkeys)) {
				final AFTPConnection conn = connectionFromAction(FTPConnectionType.FTPS, server.getPort(), strategy, null);

				assertEquals(Set.of("a.txt", "sub", FtpTestServers.LOCKED), names(FTPUtil.listFiles(conn, "/", true, true)), strategy.getValue());
				assertEquals(13, FTPUtil.getSize(conn, "/sub", true));
			}
		}

		// makeKeyPair writes the pair into mkeys. The server gets what it returns, and the client
		// reads id_rsa from the same folder.
		try (FtpTestServers.Running server = FtpTestServers.startSftp(mhome, mkeys, FtpTestServers.makeKeyPair(mkeys))) {
			final AFTPConnection conn = connectionFromAction(FTPConnectionType.SFTP, server.getPort(), null, mkeys.resolve("id_rsa").toString());

			assertEquals(Set.of("a.txt", "sub", FtpTestServers.LOCKED), names(FTPUtil.listFiles(conn, "/", true, true)));
		}
	}

	/**
	 * A shared connection that the server closed when idle connects again on the next call.
	 */
	@Test
	void reconnectAfterIdleTimeout() throws Exception {
		// The idle limit passed here is 1, and the 2.5 s sleep outlasts it, so the server has
		// closed the connection before the second call.
		try (FtpTestServers.Running server = FtpTestServers.startFtp(mhome, null, mkeys, 1, true)) {
			final AFTPConnection conn = server.connection();

			assertEquals(5, FTPUtil.getSize(conn, "/a.txt", false));
			Thread.sleep(2500);
			// Six names at the root, the hidden one included, show that the second call connected
			// again.
			assertEquals(6, FTPUtil.listFiles(conn, "/", false, false).size());
		}
	}

	/**
	 * A wrong password and a port where nothing listens fail with IOException; the file methods that
	 * throw nothing answer "nothing there".
	 */
	@Test
	void wrongPasswordAndUnreachablePort() throws Exception {
		final int iClosedPort;

		// Binding port 0 takes a free port, which is closed again at once so that nothing listens
		// there.
		try (ServerSocket socket = new ServerSocket(0)) {
			iClosedPort = socket.getLocalPort();
		}

		try (FtpTestServers.Running ftp = FtpTestServers.startFtp(mhome, null, mkeys); FtpTestServers.Running sftp = FtpTestServers.startSftp(mhome, mkeys, null)) {
			for (final FTPConnectionType type : new FTPConnectionType[] { FTPConnectionType.FTP, FTPConnectionType.SFTP }) {
				// The wrong password is tried on each protocol's own running server.
				final AFTPConnection connWrong = FtpTestServers.connection(type, (type == FTPConnectionType.FTP ? ftp : sftp).getPort(), "wrong");
				final AFTPConnection connClosed = FtpTestServers.connection(type, iClosedPort, FtpTestServers.PASSWORD);

				assertThrows(IOException.class, () -> FTPUtil.listFiles(connWrong, "/", false, false), type.getValue());
				assertThrows(IOException.class, () -> FTPUtil.listFiles(connClosed, "/", false, false), type.getValue());

				// An LFtpFile built from the failing connection's JSON: the methods that throw
				// nothing report absence or null, while the rest throw IOException.
				final LFtpFile file = new LFtpFile("/a.txt", connWrong.toJSON());

				assertFalse(file.fileExists());
				assertNull(file.inputStream());
				assertNull(file.listFiles());
				assertThrows(IOException.class, () -> file.outputStream(false));
				assertThrows(IOException.class, file::ensureLocalFile);
			}
		}
	}
}
