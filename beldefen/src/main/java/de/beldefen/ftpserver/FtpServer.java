/*
 * Moves files to and from a server over SFTP within an SSH session: it downloads files into
 * memory, uploads local files, and archives a file under a timestamped name in an archive folder.
 * Each public operation opens a fresh session through connectAndLogin and closes it in its finally
 * block. The ssh and sftp fields hold the current session. The protected helpers fileExists,
 * mkdirs and rename therefore only work between connectAndLogin and disconnect.
 */
package de.beldefen.ftpserver;

import de.beldefen.ftpserver.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.schmizz.keepalive.KeepAliveProvider;
import net.schmizz.sshj.DefaultConfig;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.InMemoryDestFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.util.ResourceUtils;

public class FtpServer {
	
	/**
	 * Replaced on each connectAndLogin; sftp is opened on this session and can only be used while
	 * it stays connected.
	 */
	private SSHClient ssh;
	private SFTPClient sftp;
	
	private String serverSshFingerpring;
	private String serverName;
	private int serverPort;
	private String user;
	private String password;
	private String authType;
	private String privateKeyPath;
	private String publicKeyPath;
	
	/**
	 * FtpServer constructor, initialize configuration data
	 * 
	 * @param serverSshFingerpring
	 * @param serverName
	 * @param serverPort
	 * @param user
	 * @param password
	 * @param authType
	 * @param privateKeyPath
	 * @param publicKeyPath
	 */
	public FtpServer(String serverSshFingerpring, String serverName, int serverPort, String user, String password, String authType, String privateKeyPath, String publicKeyPath) {
		this.serverSshFingerpring = serverSshFingerpring;
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.user = user;
		this.password = password;
		this.authType = authType;
		this.privateKeyPath = privateKeyPath;
		this.publicKeyPath = publicKeyPath;
	}
	
	/**
	 * Reconnect and log in to the server, by key or by password
	 * 
	 * @throws IOException
	 */
	public SSHClient connectAndLogin() throws IOException {
		// Closes any session left open by an earlier call, so each operation starts on a new
		// connection.
		disconnect();
		
		// Any authType other than exactly "key", including null, falls back to password login.
		if (this.authType != null && this.authType.equals("key")) {
			ssh = new SSHClient();
			// The verifier is registered before connect, so the server's host key is checked
			// against the configured fingerprint during the handshake.
			ssh.addHostKeyVerifier(this.serverSshFingerpring);
			// Key file contents are passed as strings; a null password finder means no passphrase
			// is supplied for the private key.
			final KeyProvider keys = ssh.loadKeys(getKey(this.privateKeyPath), getKey(this.publicKeyPath), null);
			ssh.connect(this.serverName, this.serverPort);
			ssh.authPublickey(this.user, keys);
		} else {
			ssh = createSSHClient();
			ssh.addHostKeyVerifier(this.serverSshFingerpring);
			ssh.connect(this.serverName, this.serverPort);
			ssh.authPassword(this.user, this.password);
		}
		
		// Sends a keep-alive every 5 seconds on the connection.
		ssh.getConnection().getKeepAlive().setKeepAliveInterval(5);
		sftp = ssh.newSFTPClient();
		
		return ssh;
	}
	
	/**
	 * Only the password branch uses this configured client; the key branch builds a plain
	 * SSHClient. Being protected, it can be overridden to supply another client.
	 */
	protected SSHClient createSSHClient() {
		DefaultConfig sshConfig = new DefaultConfig();
		sshConfig.setKeepAliveProvider(KeepAliveProvider.KEEP_ALIVE);
		return new SSHClient(sshConfig);
	}
	
	private String getKey(String path) throws IOException {
		// A null path yields null, which loadKeys receives as the key text.
		if (path == null) {
			return null;
		} else {
			return FileUtils.readFileToString(ResourceUtils.getFile(path), StandardCharsets.UTF_8.toString());
		}		
	}

	/**
	 * Upload file f to path destination on remote server
	 * 
	 * @param f
	 * @param destination
	 * @throws IOException
	 */	
	public void uploadFile(File f, String destination) throws IOException {
		try {
			connectAndLogin();
			// Local timestamps and permissions are not copied to the remote file.
			sftp.getFileTransfer().setPreserveAttributes(false);
			sftp.put(new FileSystemFile(f), destination);
		}catch(IOException e) {
			String error = String.format("An error occurred while trying to upload file %s to ftp destination %s ", f.getName(), destination);
			throw new IOException(error, e);
		}finally {
			if (sftp != null) {
				sftp.close();
			}
			disconnect();
		}
	}
	
	/**
	 * Get all data from file on path
	 * 
	 * @param fileFullPath
	 * @return byte[] data
	 * @throws IOException
	 */	
	public byte[] getDataFromFtpFile(String fileFullPath) throws IOException{
		// The file's bytes are returned as they are.
		return downloadFile(fileFullPath);
	}

	/**
	 * Decodes the file as Windows-1252 and re-encodes it as UTF-8. For example, byte 0xE9 becomes
	 * é and then the two bytes 0xC3 0xA9; the reader round trip returns the same UTF-8 bytes.
	 */
	public byte[] getDataFromFtpFileCharset_Windows1252(String fileFullPath) throws IOException{
		String data = new String(downloadFile(fileFullPath), "Windows-1252");
		InputStream inputStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
		return IOUtils.toByteArray(new InputStreamReader(inputStream, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
	}
	
	/**
	 * Download file on path into memory
	 * 
	 * @param fileFullPath
	 * @return byte[] data
	 * @throws IOException
	 */	
	public byte[] downloadFile(String fileFullPath) throws IOException{
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			connectAndLogin();
			// A missing file raises FileNotFoundException, which the catch below wraps in
			// IOException like every other failure.
			if(!fileExists(fileFullPath)) {
				throw new FileNotFoundException("The file that you are trying download from FTP Server doesn't exist.");
			}
			
			// The transfer writes into outputStream; its bytes are returned only after finally has
			// disconnected.
			sftp.get(fileFullPath, new InMemoryFile(outputStream));   		
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("An error occured while trying to download the file with the path " + fileFullPath, e);
		}finally {
			disconnect();
		}
		return outputStream.toByteArray();
	}

	/**
	 * Move file into the archive folder of its parent folder, adding a timestamp to its name
	 * @param parentFolder
	 * @param filename
	 * @param fileExtention
	 * @return false if the file doesn't exist
	 * @throws IOException
	 */
	public boolean archiveFile(String parentFolder, String filename, String fileExtention) throws IOException {

		// The suffix has minute precision: an underscore, an eight-digit date, an underscore, then
		// hour and minute. Two archives of the same file within one minute therefore get the same
		// name.
		String timestamp = DateTimeFormatter.ofPattern("_yyyyMMdd_HHmm").format(LocalDateTime.now());
		// fileExtention is appended as given, so "report" with ".csv" gives
		// parentFolder/report.csv.
		String filepath = String.format("%s/%s%s", parentFolder, filename,  fileExtention);
		String archiveFullPath= String.format("%s/%s", parentFolder, Constants.ARCHIVE_FOLDER_DEFAULT);
		
		try {
			connectAndLogin();

			if (!fileExists(filepath)) {
				// Returning here still runs finally, which disconnects.
				return false;
			}
			String fileName = filename + timestamp + fileExtention;

			// Creates the archive folder, with any missing parents, before the move into it.
			mkdirs(archiveFullPath);
			rename(filepath, archiveFullPath, fileName);
			return true;
		}catch (IOException e) {
			String msg = String.format("Could not move imported %s file to archive folder", filepath);
			throw new IOException(msg, e);
		}finally {
			disconnect();
		}
	}
	
	protected boolean fileExists(String path) throws IOException {
		try {
			// statExistence yields null for a missing path instead of throwing; other failures are
			// wrapped.
			FileAttributes attribute= sftp.statExistence(path);
			return attribute != null;
		}catch (IOException e) {
			throw new IOException("An Error occured while verifying if file existe with path " + path, e);
		}
	}
	
	/**
	 * A failed disconnect is rethrown, so when called from a finally block it replaces any
	 * exception already in flight.
	 */
	private void disconnect() throws IOException {
		if (ssh != null && ssh.isConnected()) {
			try {
				ssh.disconnect();
			} catch(IOException e) {
				throw new IOException("An error occurred while trying to disconnect the server.", e);
			}
		}
	}

	protected void mkdirs(String path) throws IOException{
		try {
			sftp.mkdirs(path);
		} catch(IOException e) {
			throw new IOException("An error occurred while trying to create directory with path " + path, e);
		}
	}

	/**
	 * Move file into directory newPath under the given filename
	 * @param newPath
	 * @throws IOException 
	 */
	protected void rename(String oldPath, String newPath, String filename) throws IOException {
		try {
			// newPath is the target folder; the file keeps the given filename inside it, e.g.
			// archive folder plus report_<timestamp>.csv.
			String newFullpath= String.format("%s/%s", newPath, filename);
			sftp.rename(oldPath, newFullpath);
		}catch (Exception e) {
			String error = String.format("An error occurred while trying to move file %s , from old path %s iinto path %s", filename, oldPath, newPath);
			throw new IOException(error, e);
		}
	}
	
	/**
	 * Hands sshj the caller's buffer as the download destination, so the received bytes accumulate
	 * in that same outputStream.
	 */
	private final class InMemoryFile extends InMemoryDestFile {

		private final ByteArrayOutputStream outputStream;

		private InMemoryFile(ByteArrayOutputStream outputStream) {
			this.outputStream = outputStream;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return outputStream;
		}
	}

}
