package de.beldefen.ftpserver.utils;

public final class Constants {

	/**
	 * Name of the folder, below a file's parent folder, that FtpServer.archiveFile moves files into.
	 */
	public static final String ARCHIVE_FOLDER_DEFAULT = "archive";

	private Constants() {
	}
}
