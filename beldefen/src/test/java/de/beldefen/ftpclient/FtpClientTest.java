/*
 * Runs FtpClient against one vsftpd process that all tests of the class share, started once before
 * them and closed after them, with session reuse switched off. Each test first makes its own
 * writable folder below the server root, then checks results directly on the server's files
 * through server.root. Failures are expected as IOException. The tests use separate folders, so
 * their order does not matter.
 */
package de.beldefen.ftpclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * FtpClient against vsftpd over implicit FTPS; its plain FTPSClient does not reuse the TLS session,
 * so this server does not ask for it.
 */
class FtpClientTest {

	private static Vsftpd server;
	private static FtpClient client;

	@BeforeAll
	static void start() throws Exception {
		server = new Vsftpd(false);
		client = new FtpClient("localhost", server.port, "anonymous", "");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void storesListsAndReadsFilesAndMakesFolders() throws Exception {
		// The server root itself stays read-only, so uploads go to a world-writable subfolder; the
		// last assertion depends on the root staying unwritable.
		Vsftpd.writable(server.root.resolve("logs"));

		client.sendLog("import done: 3 rows", "import.log", "/logs");
		client.mkdirs("/logs/old");

		assertEquals("import done: 3 rows", Files.readString(server.root.resolve("logs/import.log")));
		assertTrue(Files.isDirectory(server.root.resolve("logs/old")));
		FTPFile[] files = client.listFiles("/logs");
		// The names are sorted before comparing because the order of the server's listing is not
		// fixed.
		assertEquals("[import.log, old]", Arrays.toString(Arrays.stream(files).map(FTPFile::getName).sorted().toArray()));
		assertArrayEquals("import done: 3 rows".getBytes(StandardCharsets.UTF_8), client.getDataFromFtpFile("/logs", "import.log"));
		// A missing file, a missing target folder and a read-only folder must each surface as
		// IOException rather than as empty data.
		assertThrows(IOException.class, () -> client.getDataFromFtpFile("/logs", "missing.log"));
		assertThrows(IOException.class, () -> client.sendLog("x", "import.log", "/missing"));
		assertThrows(IOException.class, () -> client.sendLog("x", "import.log", "/"), "root is not writable");
	}

	@Test
	void refusedLoginFailsInsteadOfListingNothing() {
		// The server only allows anonymous login, so a named user with a password is refused, and
		// the listing must throw instead of returning nothing.
		FtpClient refused = new FtpClient("localhost", server.port, "someone", "secret");

		assertThrows(IOException.class, () -> refused.listFiles("/"));
	}

	@Test
	void renameReplacesAnExistingTarget() throws Exception {
		Path dir = Vsftpd.writable(server.root.resolve("rename"));
		Files.writeString(dir.resolve("new.csv"), "new");
		Files.writeString(dir.resolve("current.csv"), "old");

		// The target already exists with other content; afterwards it holds the source's content
		// and the source is gone.
		client.rename("/rename/new.csv", "/rename/current.csv");

		assertFalse(Files.exists(dir.resolve("new.csv")));
		assertEquals("new", Files.readString(dir.resolve("current.csv")));
		assertThrows(IOException.class, () -> client.rename("/rename/missing.csv", "/rename/other.csv"));
	}

	@Test
	void archieveMovesTheFilesOfAFolderTree() throws Exception {
		Path in = Vsftpd.writable(server.root.resolve("in"));
		Vsftpd.writable(in.resolve("2024"));
		Vsftpd.writable(server.root.resolve("done"));
		Files.writeString(in.resolve("a.csv"), "a");
		Files.writeString(in.resolve("2024/b.csv"), "b");

		// Both the top-level file and the one in the subfolder move, and each keeps its relative
		// path below the target.
		client.archieve("/in", "/done");

		assertEquals("a", Files.readString(server.root.resolve("done/a.csv")));
		assertEquals("b", Files.readString(server.root.resolve("done/2024/b.csv")));
		assertFalse(Files.exists(in.resolve("a.csv")));
		assertFalse(Files.exists(in.resolve("2024/b.csv")));
	}
}
