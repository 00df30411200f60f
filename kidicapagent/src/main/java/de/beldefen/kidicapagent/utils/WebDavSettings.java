/*
 * Binds the webdav.* properties through Spring Boot configuration binding: the server url, user
 * and password, the folder for uploads, and the folder and file name for the download.
 */
package de.beldefen.kidicapagent.utils;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The webdav.* settings. URLs are built by joining url, path and file name with no separator.
 */
@Component
@ConfigurationProperties(prefix = "webdav")
public class WebDavSettings {
	/**
	 * The agent tests strip the trailing slash from the mock server URL, because paths are
	 * appended to this value without a separator.
	 */
	private String url;
	private String user;
	private String password;
	/**
	 * The export test sees uploads land below /export/ on the mock server.
	 */
	private String uploadPath;
	private String downloadPath;
	/**
	 * Only the download has a fixed file name here; upload names are not part of these settings.
	 */
	private String downloadFilename;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUploadPath() {
		return uploadPath;
	}

	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public String getDownloadFilename() {
		return downloadFilename;
	}

	public void setDownloadFilename(String downloadFilename) {
		this.downloadFilename = downloadFilename;
	}
}
