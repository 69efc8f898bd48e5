package com.brilabex.communications.client.connection;

import java.net.URI;

/**
 * Opens client connections to a server.
 */
public interface IClientConnectionFactory {
	/**
	 * The id and the server URI identify the connection that is opened.
	 */
	IClientConnection createConnection(String id, URI serverUri, Integer idlePingRate, boolean ignoreSSLErrors) throws Exception;

	/**
	 * Closes the factory itself.
	 */
	void close() throws Exception;
}
