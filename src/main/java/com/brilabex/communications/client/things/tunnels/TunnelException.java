package com.brilabex.communications.client.things.tunnels;

/**
 * A tunnel could not be opened or could not pass data on.
 */
public class TunnelException extends Exception {

	private static final long serialVersionUID = 1L;

	public TunnelException(String message) {
		super(message);
	}

	/**
	 * Keeps the failure that stopped the tunnel as the cause.
	 */
	public TunnelException(String message, Throwable cause) {
		super(message, cause);
	}
}
