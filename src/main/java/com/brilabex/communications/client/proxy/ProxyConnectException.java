package com.brilabex.communications.client.proxy;

/**
 * A connection through the HTTP proxy failed.
 */
public class ProxyConnectException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message, never a cause.
	 */
	public ProxyConnectException(String message) {
		super(message);
	}
}
