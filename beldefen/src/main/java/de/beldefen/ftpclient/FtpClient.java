package de.beldefen.ftpclient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Every public operation disconnects and logs in again on the single FTPSClient, so no session
 * state such as the working directory carries over between calls.
 */
public class FtpClient {
	
	private static final Log LOG = LogFactory.getLog(FtpClient.class);
	
	private FTPSClient ftps;

	private String serverName;
	private int serverPort;
	private String user;
	private String password;

	/**
	 * FtpClient constructor, initialize constants..
	 * 
	 * @param serverName
	 * @param serverPort
	 * @param user
	 * @param password
	 */
	public FtpClient(String serverName, int serverPort, String user, String password) {
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.user = user;
		this.password = password;
		// The second argument selects implicit mode, so TLS starts as soon as the socket connects
		// rather than after an AUTH command.
		ftps = new FTPSClient("TLS", true);
	}

	/**
	 * Reconnect and log in to ftp server
	 * 
	 * @throws IOException
	 */
	public FTPSClient connectAndLogin() throws IOException {
		try {
			disconnect();
			
			ftps.setTrustManager(null);
			ftps.setEndpointCheckingEnabled(true);
			ftps.setRemoteVerificationEnabled(false);
			ftps.connect(serverName, serverPort);
			int reply = ftps.getReplyCode();
			if(!FTPReply.isPositiveCompletion(reply)) {
				throw new IOException("FTP server refused connection");
			}

			if(!ftps.login(user, password)) {
				throw new IOException("FTP server refused login of " + user);
			}
			ftps.setFileType(FTP.BINARY_FILE_TYPE);
			// PBSZ must come before PROT under FTPS. PROT P then encrypts the data channel as well
			// as the control channel.
			ftps.execPBSZ(0);
			ftps.execPROT("P");
			ftps.enterLocalPassiveMode();
			
		} catch(Exception ex) {
			LOG.error("Can't connect to ftp server, please check ftp connection" + ex.getMessage());
			throw ex;
		}
		return this.ftps;
	}

	/**
	 * Disconnect ftp server if connected
	 * 
	 */
	public void disconnect() {
		if(!ftps.isConnected()) {
			return;
		}
		
		try {
			ftps.disconnect();
		} catch(IOException e) {
			LOG.error("Error on disconnect", e);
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
			boolean success = ftps.changeWorkingDirectory(path);

			if(!success) {
				throw new IOException("Cannot change ftp directory to " + path);
			}

			is = ftps.retrieveFileStream(filename);
			if(is == null) {
				throw new IOException("Cannot read file " + filename + " from ftp: " + ftps.getReplyString());
			}
			byte[] data = IOUtils.toByteArray(is);
			is.close();
			// This must run after the stream has been read and closed and before any other command,
			// because it consumes the transfer's completion reply.
			boolean completed = ftps.completePendingCommand();
			
			if(!completed) {
				throw new IOException("Cannot read file " + filename + " from ftp");
			}
			
			// Logout happens only on success; finally closes the connection in any case.
			ftps.logout();
			
			return data;
		} finally {
			if(is != null) {
				is.close();
			}
			disconnect();
		}
	}
	
	/**
	 * Recursive archiving
	 * 
	 * @param path
	 * @param archievePath
	 * @throws Exception 
	 */
	public void archieve(String path, String archievePath) throws Exception {
		try {
			FTPFile[] files = listFiles(path);
			for (FTPFile file : files) {
				String newPath = archievePath+"/"+file.getName();
				if(file.isDirectory()) {
					mkdirs(newPath);
					archieve(path+"/"+file.getName(), newPath);
				} else {
					String fName = path+"/"+file.getName();
					LOG.info("Archiving from // "+fName+" // to // "+newPath);
					rename(fName, newPath);
				}
			}
		} catch (Exception e) {
			// Any failure below surfaces as an Exception naming the folder, with the failure as cause.
			throw new Exception("Archiving of " + path + " failed", e);
		}
	}
	
	/**
	 * List all files from directory
	 * 
	 * @param path
	 * @return ftpfile[]
	 * @throws IOException
	 */
	public FTPFile[] listFiles(String path) throws IOException {
		try {
			disconnect();
			connectAndLogin();
			return ftps.listFiles(path);
			
		} catch(Exception e) {
			LOG.error("Error on listing files", e);
			throw e;
		}
	}
	
	/**
	 * Move file, replacing an existing target
	 * 
	 * @param oldPath
	 * @param newPath
	 * @throws IOException
	 */
	public void rename(String oldPath, String newPath) throws IOException {
		try {
			disconnect();
			connectAndLogin();

			// If the target already exists it is deleted first, so the following rename acts as a
			// replace.
			FTPFile[] file = ftps.listFiles(newPath);
			if(file != null && file.length > 0) { 
				ftps.deleteFile(newPath);
			}

			if(!ftps.rename(oldPath, newPath)) {
				throw new IOException("Cannot move " + oldPath + " to " + newPath + ": " + ftps.getReplyString());
			}

		} catch(Exception e) {
			LOG.error("Error on moveing file", e);
			throw e;
		}
	}

	/**
	 * Create directory
	 * 
	 * @param path
	 * @throws IOException
	 */
	public void mkdirs(String path) throws IOException{
		try {
			disconnect();
			connectAndLogin();
			ftps.makeDirectory(path);
		} catch(IOException e) {
			LOG.error("Error on creating Directory", e);
			throw e;
		}
	}
	
	/**
	 * Send data to ftp server
	 * 
	 * @param text
	 * @param path
	 * @throws IOException
	 */	
	public void sendLog(String text, String filename, String path) throws IOException{
		disconnect();
		connectAndLogin();
		if(!ftps.changeWorkingDirectory(path)) {
			throw new IOException("Cannot change ftp directory to " + path);
		}
		// The text is encoded as UTF-8. The binary file type set at login stores these bytes
		// unchanged.
		InputStream is = IOUtils.toInputStream(text, StandardCharsets.UTF_8);
		boolean success = ftps.storeFile(filename, is);
		if(success) {
			is.close();
		} else {
			throw new IOException("Cannot store file " + filename + " in " + path + ": " + ftps.getReplyString());
		}
	}
}
