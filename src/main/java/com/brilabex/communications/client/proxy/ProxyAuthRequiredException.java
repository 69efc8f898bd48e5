package com.brilabex.communications.client.proxy;

/**
 * The HTTP proxy asked for credentials (status 407).
 */
public class ProxyAuthRequiredException extends ProxyConnectException {

	private static final long serialVersionUID = 1L;

	/**
	 * Subclass of ProxyConnectException; catch it first to handle 407 separately.
	 */
	public ProxyAuthRequiredException(String message) {
		super(message);
	}
}
