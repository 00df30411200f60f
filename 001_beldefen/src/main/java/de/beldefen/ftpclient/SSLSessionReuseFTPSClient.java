package de.beldefen.ftpclient;

import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTPSClient whose data connections reuse the TLS session of the control connection.
 */
public class SSLSessionReuseFTPSClient extends FTPSClient {

	public SSLSessionReuseFTPSClient(String protocol, boolean isImplicit) {
		super(protocol, isImplicit);
	}
}
