/*
 * Starts one Apache MINA SSHD server for the whole class on a free loopback port, with a generated
 * EC host key, password and public-key login, and an SFTP subsystem whose file system is the
 * temporary root. Tests put and check files directly under root and reach the server only through
 * FtpServer. Failures are expected as IOException whose cause is the sshj exception, which lets a
 * refused login, an unverifiable host key and a missing file be told apart.
 */
package de.beldefen.ftpserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.schmizz.sshj.common.DisconnectReason;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.userauth.UserAuthException;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.util.ResourceUtils;

/**
 * FtpServer against an in-process SFTP server (Apache MINA SSHD) on a free loopback port.
 */
class FtpServerTest {

	private static final String USER = "import";
	private static final String PASSWORD = "s3cret";

	@TempDir
	static Path root;
	private static SshServer sshd;
	private static String fingerprint;

	@BeforeAll
	static void start() throws Exception {
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
		hostKey.setAlgorithm(KeyUtils.EC_ALGORITHM);
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setKeyPairProvider(hostKey);
		// Only the USER and PASSWORD constants pass password login.
		sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
		// Public-key login accepts the keys listed in the authorized keys file from the test
		// resources.
		sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(ResourceUtils.getFile("classpath:sftp/id_ecdsa.pub").toPath()));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
		sshd.start();
		// Taken from the same provider the server uses, so it matches the host key the server
		// presents and serves as the expected identity.
		fingerprint = KeyUtils.getFingerPrint(hostKey.loadKeys(null).iterator().next().getPublic());
	}

	@AfterAll
	static void stop() throws IOException {
		sshd.stop();
	}

	/**
	 * Passes null for the three key-related arguments that the key login test fills in.
	 */
	private static FtpServer byPassword(String fingerprint, String password) {
		return new FtpServer(fingerprint, "localhost", sshd.getPort(), USER, password, null, null, null);
	}

	/**
	 * Writes data to a file below the server root, creating parent folders first, and returns its
	 * path.
	 */
	private static Path remote(String path, byte[] data) throws IOException {
		Path file = root.resolve(path);
		Files.createDirectories(file.getParent());
		return Files.write(file, data);
	}

	@Test
	void uploadsReadsAndArchivesAFile(@TempDir Path local) throws Exception {
		File report = Files.writeString(local.resolve("report.csv"), "id;name\n1;Meyer\n").toFile();
		Files.createDirectories(root.resolve("in"));
		FtpServer server = byPassword(fingerprint, PASSWORD);

		server.uploadFile(report, "/in/report.csv");
		assertEquals("id;name\n1;Meyer\n", new String(server.getDataFromFtpFile("/in/report.csv"), StandardCharsets.UTF_8));
		// Folder, base name and extension are passed separately; the archived name gets an
		// underscore, eight digits, an underscore and four digits before the extension, as the
		// pattern checks.
		assertTrue(server.archiveFile("/in", "report", ".csv"));

		assertFalse(Files.exists(root.resolve("in/report.csv")));
		// Archived files land in the "archive" folder below the file's own folder.
		try (Stream<Path> archived = Files.list(root.resolve("in/archive"))) {
			Path file = archived.findFirst().orElseThrow();
			assertTrue(file.getFileName().toString().matches("report_\\d{8}_\\d{4}\\.csv"), file.toString());
			assertEquals("id;name\n1;Meyer\n", Files.readString(file));
		}
	}

	@Test
	void logsInByKeyWithoutThePasswordAndByPasswordOnlyWithTheRightOne() throws Exception {
		remote("login/a.txt", "a".getBytes(StandardCharsets.UTF_8));
		// The key login succeeds even though the password passed is wrong.
		FtpServer byKey = new FtpServer(fingerprint, "localhost", sshd.getPort(), USER, "wrong", "key",
				"classpath:sftp/id_ecdsa", "src/test/resources/sftp/id_ecdsa.pub");

		assertArrayEquals("a".getBytes(StandardCharsets.UTF_8), byKey.downloadFile("/login/a.txt"));
		IOException refused = assertThrows(IOException.class, () -> byPassword(fingerprint, "wrong").downloadFile("/login/a.txt"));
		// A refused password shows up as a UserAuthException cause.
		assertInstanceOf(UserAuthException.class, refused.getCause());
	}

	@Test
	void refusesAHostKeyThatDoesNotMatchTheFingerprint() throws Exception {
		remote("fp/a.txt", "a".getBytes(StandardCharsets.UTF_8));
		// A fingerprint that differs from the server's makes the client drop the connection with
		// HOST_KEY_NOT_VERIFIABLE before it logs in.
		FtpServer server = byPassword("SHA256:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA", PASSWORD);

		IOException refused = assertThrows(IOException.class, () -> server.downloadFile("/fp/a.txt"));
		TransportException cause = assertInstanceOf(TransportException.class, refused.getCause());
		assertEquals(DisconnectReason.HOST_KEY_NOT_VERIFIABLE, cause.getDisconnectReason());
	}

	@Test
	void missingFileFailsTheDownloadAndIsNotArchived() throws Exception {
		Files.createDirectories(root.resolve("missing"));
		FtpServer server = byPassword(fingerprint, PASSWORD);

		IOException failed = assertThrows(IOException.class, () -> server.downloadFile("/missing/report.csv"));
		// A missing remote file surfaces as a FileNotFoundException wrapped in IOException.
		assertInstanceOf(FileNotFoundException.class, failed.getCause());
		// For a missing file archiveFile returns false and creates no archive folder.
		assertFalse(server.archiveFile("/missing", "report", ".csv"));
		assertFalse(Files.exists(root.resolve("missing/archive")));
	}

	@Test
	void readsTheRawBytesOrConvertsWindows1252ToUtf8() throws Exception {
		byte[] cp1252 = { 'M', (byte) 0xFC, 'l', 'l', 'e', 'r', ' ', (byte) 0x80 };
		remote("cp1252/names.txt", cp1252);
		FtpServer server = byPassword(fingerprint, PASSWORD);

		// The plain read returns the bytes unchanged; the Windows-1252 variant decodes them with
		// that charset and encodes the text again as UTF-8.
		assertArrayEquals(cp1252, server.getDataFromFtpFile("/cp1252/names.txt"));
		assertArrayEquals("Müller €".getBytes(StandardCharsets.UTF_8), server.getDataFromFtpFileCharset_Windows1252("/cp1252/names.txt"));
	}
}
