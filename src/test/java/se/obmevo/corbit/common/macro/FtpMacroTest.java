/*
 * Starts an FTP server over a temporary home folder, takes a file from a listing of its
 * connection, and renders file macros on that LFtpFile. Name, paths and modification time
 * therefore come from the remote listing. The try-with-resources stops the server at the end.
 */
package se.obmevo.corbit.common.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.core.ftp.FtpTestServers;
import se.obmevo.core.ftp.LFtpFile;

/**
 * The file macros on a remote file, as a listing of an FTP server gives it.
 */
class FtpMacroTest {

	@TempDir
	Path mhome;
	@TempDir
	Path mkeys;

	@Test
	void fileMacrosOnFtpFile() throws Exception {
		// A fixed millisecond time, so the expected dates can be formatted from the same value in
		// the local time zone.
		final long lTime = 1_600_000_000_000L;

		Files.createDirectories(mhome.resolve("in/jobs"));
		Files.writeString(mhome.resolve("in/jobs/report_2024.txt"), "remote text");
		// The listing reports this modification time.
		Files.setLastModifiedTime(mhome.resolve("in/jobs/report_2024.txt"), FileTime.fromMillis(lTime));

		try (FtpTestServers.Running server = FtpTestServers.startFtp(mhome, null, mkeys)) {
			final LFtpFile file = server.connection().list("/in/jobs").stream().filter(f -> f.getFileName().equals("report_2024.txt")).findFirst().get();

			// F gives the name without its extension and E the extension. PF is the parent
			// folder's name. For this name, F[O,_] gives "report".
			assertEquals("report_2024|txt|/in/jobs/report_2024.txt|jobs|/in/jobs|report",
					CorbitMacroUtil.renderMacroString("%F%|%E%|%FILE_PATH%|%PF%|%FILE_PARENT_PATH%|%F[O,_]%", null, file));
			// MOD[-2,...] moves the time back two days, matched by subtracting 2 × 86,400,000 ms.
			assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lTime)) + "|" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(lTime - 2 * 86_400_000L)),
					CorbitMacroUtil.renderMacroString("%MOD[yyyy-MM-dd HH:mm:ss]%|%MOD[-2,yyyy-MM-dd]%", null, file));
			// the content comes from the local copy, downloaded on demand
			assertEquals("remote text", CorbitMacroUtil.renderMacroString("%FILE_CONTENT%", null, file));
		}
	}
}
