package com.brilabex.communications.client;

/**
 * A request was made while the client is not connected.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message names the request that could not be sent.
	 */
	public ConnectionException(String message) {
		super(message);
	}
}
