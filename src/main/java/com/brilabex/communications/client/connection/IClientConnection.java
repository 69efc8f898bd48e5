package com.brilabex.communications.client.connection;

import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.messaging.BrilabexMessage;

/**
 * A client's connection to the server; its transport reports received messages and closes.
 */
public interface IClientConnection extends IConnection {
	/**
	 * Called by the transport for each message received from the server.
	 */
	void messageReceived(BrilabexMessage message) throws Exception;

	/**
	 * Called by the transport when the server closes the connection.
	 */
	void closeReceived();
}
