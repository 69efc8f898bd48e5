package com.brilabex.communications.client.proxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Talks to the HTTP proxy outside the connection: probes it to learn its authentication scheme,
 * and makes the Proxy-Authorization header value.
 */
public class ProxyClient {

	private static final String AUTHENTICATE_HEADER = "proxy-authenticate:";

	private final ProxyConfig _config;
	private String _authType = null;

	public ProxyClient(ProxyConfig config) {
		_config = config;
	}

	/**
	 * Asks the proxy, without credentials, for a tunnel to the server, and closes it again.
	 * Throws ProxyAuthRequiredException when the proxy answers 407, after noting the scheme it
	 * asks for.
	 */
	public void connect() throws Exception {
		// The socket also closes on success, so the tunnel opened here is never kept.
		try (Socket socket = new Socket(_config.getProxyHost(), _config.getProxyPort())) {
			String target = _config.getHost() + ":" + _config.getPort();
			OutputStream out = socket.getOutputStream();
			// Sends no Proxy-Authorization, so a proxy that needs a login answers 407.
			out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();

			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			String statusLine = in.readLine();
			if (statusLine == null) {
				throw new ProxyConnectException("The proxy closed the connection");
			}
			// The code is the second word of the status line: "HTTP/1.1 407 Proxy Authentication
			// Required" gives 407.
			int status = Integer.parseInt(statusLine.split(" ")[1]);
			// Headers are read before the status is checked, so the scheme is known when 407 is
			// thrown. When there are several Proxy-Authenticate headers, the last one wins.
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				if (line.toLowerCase().startsWith(AUTHENTICATE_HEADER)) {
					// Keeps only the first word: "Basic realm=x" gives Basic.
					_authType = line.substring(AUTHENTICATE_HEADER.length()).trim().split(" ")[0];
				}
			}
			if (status == 407) {
				throw new ProxyAuthRequiredException("The proxy requires authentication: " + statusLine);
			}
			if (status != 200) {
				throw new ProxyConnectException("The proxy refused the connection: " + statusLine);
			}
		}
	}

	/**
	 * The scheme the proxy asked for, or null before it has asked.
	 */
	public String getAuthType() {
		return _authType;
	}

	/**
	 * Basic credentials of the proxy user and the password from its callback.
	 */
	public String getAuthHeaderValue() {
		String password = _config.getProxyPassCallback() == null ? "" : _config.getProxyPassCallback().getSecret();
		String credentials = _config.getProxyUser() + ":" + password;
		// Without a callback the password is empty. User "a" with password "b" gives "Basic YTpi".
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}
}
