package de.beldefen.ftpclient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Locale;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTPSClient whose data connections reuse the TLS session of the control connection.
 * 
 * Servers such as vsftpd (require_ssl_reuse=YES) refuse a data connection that starts a new TLS
 * session. The JDK resumes a client session only for the host and port it was made for, so before
 * each data handshake the control connection's session is put into the JDK's client session cache
 * under the data connection's host and port. This reaches into the JDK's SSL implementation and
 * needs the JVM options --add-opens java.base/sun.security.ssl=ALL-UNNAMED and --add-opens
 * java.base/sun.security.util=ALL-UNNAMED. Only TLS 1.2 sessions resume this way, so the caller
 * passes "TLSv1.2" as protocol.
 */
public class SSLSessionReuseFTPSClient extends FTPSClient {

	public SSLSessionReuseFTPSClient(String protocol, boolean isImplicit) {
		super(protocol, isImplicit);
	}

	/**
	 * Put the control connection's TLS session into the session cache for the data socket's
	 * host and port, so the data socket's handshake resumes it.
	 * 
	 * @param socket the data socket, connected but not yet handshaken
	 * @throws IOException if the control session is invalid or the cache cannot be reached
	 */
	@Override
	protected void _prepareDataSocket_(Socket socket) throws IOException {
		if (!(socket instanceof SSLSocket) || !(_socket_ instanceof SSLSocket)) {
			return;
		}
		SSLSession session = ((SSLSocket) _socket_).getSession();
		if (!session.isValid()) {
			throw new IOException("The TLS session of the control connection is invalid");
		}
		SSLSessionContext context = session.getSessionContext();
		try {
			Field field = context.getClass().getDeclaredField("sessionHostPortCache");
			field.setAccessible(true);
			Object cache = field.get(context);
			Method put = cache.getClass().getMethod("put", Object.class, Object.class);
			put.setAccessible(true);
			// commons-net connects the data socket to an IP address, which the JDK then looks up by.
			put.invoke(cache, cacheKey(socket.getInetAddress().getHostAddress(), socket.getPort()), session);
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IOException("Cannot reuse the TLS session of the control connection", e);
		}
	}

	/**
	 * The key the JDK's client session cache files a session under.
	 */
	private static String cacheKey(String host, int port) {
		return (host + ":" + port).toLowerCase(Locale.ENGLISH);
	}
}
