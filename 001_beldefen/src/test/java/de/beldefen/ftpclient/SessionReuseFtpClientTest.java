package de.beldefen.ftpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
			Files.writeString(Vsftpd.writable(server.root.resolve("export")).resolve("staff.csv"), "id;name\n1;Meyer\n");
			SessionReuseFtpClient client = new SessionReuseFtpClient("localhost", server.port, "anonymous", "",
					"TLSv1.2", true, FTP.BINARY_FILE_TYPE);

			byte[] data = client.getDataFromFtpFile("/export", "staff.csv");

			assertEquals("id;name\n1;Meyer\n", new String(data, StandardCharsets.UTF_8));
		}
	}
}
