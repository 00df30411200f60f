/*
 * Checks that SessionReuseFtpClient reads a file from a vsftpd that demands TLS session reuse on
 * data connections, and that a refused login still fails. The server lives only inside the try
 * block and is closed after the assertions.
 */
package de.beldefen.ftpclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.net.ftp.FTP;
import org.junit.jupiter.api.Test;

/**
 * vsftpd with require_ssl_reuse=YES refuses every data connection that does not resume the TLS
 * session of the control connection.
 */
class SessionReuseFtpClientTest {

	@Test
	void readsAFileOverADataConnectionThatReusesTheTlsSession() throws Exception {
		try (Vsftpd server = new Vsftpd(true)) {
			// Latin-1 bytes, fetched with binary file type, show that the data comes back byte for
			// byte without any charset conversion.
			byte[] latin1 = "id;name\n1;Müller\n".getBytes(StandardCharsets.ISO_8859_1);
			Files.write(Vsftpd.writable(server.root.resolve("export")).resolve("staff.csv"), latin1);
			SessionReuseFtpClient client = new SessionReuseFtpClient("localhost", server.port, "anonymous", "",
					"TLSv1.2", true, FTP.BINARY_FILE_TYPE);
			SessionReuseFtpClient refused = new SessionReuseFtpClient("localhost", server.port, "someone", "secret",
					"TLSv1.2", true, FTP.BINARY_FILE_TYPE);

			byte[] data = client.getDataFromFtpFile("/export", "staff.csv");

			assertArrayEquals(latin1, data);
			assertThrows(IOException.class, () -> refused.getDataFromFtpFile("/export", "staff.csv"));
		}
	}
}
