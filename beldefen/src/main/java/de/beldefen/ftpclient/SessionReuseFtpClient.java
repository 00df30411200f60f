package de.beldefen.ftpclient;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * The shown methods work through an inner SSLSessionReuseFTPSClient that is built fresh on every
 * connect, not through the FTPSClient state this object inherits.
 */
public class SessionReuseFtpClient extends FTPSClient {

	private static final Log LOG = LogFactory.getLog(SessionReuseFtpClient.class);

	private String serverName;
	private int serverPort;
	private String username;
	private String password;
	private String protocol;
	private boolean isImplicit;
	private int fileType;

	/**
	 * Field FTPS Client
	 * Set field SSLSessionReuseFTPSClient for session reuse
	 */
	private SSLSessionReuseFTPSClient ftps;

	public SessionReuseFtpClient (String serverName, int serverPort, String username, String password,
										String protocol, boolean isImplicit, int fileType) {
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.username = username;
		this.password = password;
		this.protocol = protocol;
		this.isImplicit = isImplicit;
		this.fileType = fileType;
	}

	/**
	 * Connect to ftp server with a new client
	 *
	 */
	private void connectAndLogin() throws IOException {

		// A new inner client per connect means nothing, including TLS settings and the working
		// directory, carries over from an earlier call.
		ftps = new SSLSessionReuseFTPSClient(protocol, isImplicit);

		try {
			LOG.info("Connecting to " + serverName + "...");

			ftps.setTrustManager(null);
			ftps.setEndpointCheckingEnabled(true);
			ftps.setRemoteVerificationEnabled(false);
			ftps.connect(serverName, serverPort);

			int reply = ftps.getReplyCode();

			if (!FTPReply.isPositiveCompletion(reply)) {
				throw new IOException("FTP server refused connection");
			}

			if (!ftps.login(username, password)) {
				throw new IOException("FTP server refused login of " + username);
			}
			ftps.setFileType(this.fileType);

			// Set protection buffer size
			ftps.execPBSZ(0);
			// Set data channel protection to private
			ftps.execPROT("P");
			// Enter passive mode
			ftps.enterLocalPassiveMode();
			LOG.info("Connected in passive mode");

		} catch (Exception ex) {
			LOG.error("Can't connect to ftp server, please check ftp connection " +  ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Get all file data
	 *
	 * @param filename
	 * @param path
	 * @return byte[] data
	 * @throws IOException
	 */
	public byte[] getDataFromFtpFile(String path, String filename) throws IOException {
		InputStream is = null;
		try {
			connectAndLogin();
			String pwd = ftps.printWorkingDirectory();
			// The CWD is skipped when the server already reports the requested path.
			if (!pwd.equals(path)) {
				boolean success = ftps.changeWorkingDirectory(path);
				if (!success) {
					throw new IOException("Cannot change ftp directory to " + path);
				}
			}

			is = ftps.retrieveFileStream(filename);
			// The file's bytes are returned as they are.
			byte[] data = IOUtils.toByteArray(is);
			// The data stream must be closed before the transfer's completion reply is read.
			is.close();

			boolean completed = ftps.completePendingCommand();
			if(!completed) {
				throw new IOException("Cannot read file " + filename + " from ftp: " + ftps.getReplyString());
			}
			return data;
		} finally {
			if (is != null) {
				is.close();
			}
			// This runs on success and failure alike, after the data stream is closed.
			disconnect();
		}
	}

	/**
	 * Disconnect ftp server if connected
	 *
	 */
	@Override
	public void disconnect() {
		// This is valid only after connectAndLogin has created ftps.
		if (!ftps.isConnected()) {
			return;
		}
		try {
			// Logout sends QUIT so the session ends cleanly before the socket closes.
			ftps.logout();
			ftps.disconnect();
		} catch (IOException e) {
			LOG.error("Error on disconnect", e);
		}
	}

}
