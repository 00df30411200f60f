/*
 * Starts a vsftpd child process for each instance from a config file written into a fresh
 * temporary folder, and blocks until the server accepts TCP connections. close stops the process
 * and deletes that folder together with its root, config and log. requireSslReuse is the only
 * setting a caller chooses.
 */
package de.beldefen.ftpclient;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.commons.io.FileUtils;

/**
 * Debian's vsftpd as a child process: implicit FTPS on a free loopback port, anonymous login into
 * a temporary root, with the certificate for localhost. vsftpd refuses a root that the anonymous
 * user may write to, so tests write into folders below it.
 */
final class Vsftpd implements AutoCloseable {

	private static final Path BINARY = Paths.get("/usr/sbin/vsftpd");

	final Path root;
	final int port;
	private final Path dir;
	private final Process process;

	Vsftpd(boolean requireSslReuse) throws Exception {
		if (!Files.isExecutable(BINARY)) {
			throw new IllegalStateException("The FTPS tests need vsftpd: apt-get install vsftpd");
		}
		dir = Files.createTempDirectory("vsftpd");
		// rwxr-xr-x keeps the root unwritable for others, which vsftpd demands of the anonymous
		// root.
		root = Files.setPosixFilePermissions(Files.createDirectory(dir.resolve("root")), PosixFilePermissions.fromString("rwxr-xr-x"));
		// Port 0 lets the operating system pick a free port; the socket is closed again so that
		// vsftpd can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String cert = Paths.get("src/test/resources/ftps/localhost.pem").toAbsolutePath().toString();
		// The trailing empty element ends the file with a newline, and the same PEM file serves as
		// both certificate and private key.
		String config = String.join("\n",
				"listen=YES", "listen_ipv6=NO", "listen_address=127.0.0.1", "listen_port=" + port,
				"background=NO", "seccomp_sandbox=NO", "isolate=NO", "isolate_network=NO",
				"secure_chroot_dir=" + Files.createDirectory(dir.resolve("empty")),
				"local_enable=NO", "anonymous_enable=YES", "no_anon_password=YES", "anon_root=" + root,
				"write_enable=YES",
				"anon_upload_enable=YES", "anon_mkdir_write_enable=YES", "anon_other_write_enable=YES",
				"anon_world_readable_only=NO", "anon_umask=022",
				"ssl_enable=YES", "implicit_ssl=YES", "allow_anon_ssl=YES", "ssl_ciphers=HIGH",
				"require_ssl_reuse=" + (requireSslReuse ? "YES" : "NO"),
				"rsa_cert_file=" + cert, "rsa_private_key_file=" + cert, "");
		Path conf = Files.writeString(dir.resolve("vsftpd.conf"), config);
		// Output and errors both go to out.log, so that a failed start can include them in its
		// exception.
		process = new ProcessBuilder(BINARY.toString(), conf.toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.log").toFile()).start();
		// Tries up to 101 connects, 100 ms apart, about ten seconds in all, and stops early if the
		// process has exited; on failure it cleans up and throws with the log text.
		for (int i = 0; ; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (!process.isAlive() || i == 100) {
					close();
					throw new IllegalStateException("vsftpd did not start: " + Files.readString(dir.resolve("out.log")), e);
				}
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Creates a directory that the server's anonymous user may write to.
	 */
	static Path writable(Path path) throws IOException {
		Files.createDirectories(path);
		// Only the last folder gets these permissions; any parents created along the way keep the
		// default.
		return Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxrwxrwx"));
	}

	@Override
	public void close() throws Exception {
		// Waits for the process to end before the folder it uses is deleted.
		process.destroy();
		process.waitFor();
		FileUtils.deleteDirectory(dir.toFile());
	}
}
