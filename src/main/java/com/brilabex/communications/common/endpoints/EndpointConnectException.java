package com.brilabex.communications.common.endpoints;

/**
 * An endpoint could not open its connections.
 */
public class EndpointConnectException extends Exception {

	/**
	 * Fixed version of the serialized form of this exception.
	 */
	private static final long serialVersionUID = 1L;

	public EndpointConnectException(String message) {
		super(message);
	}
}
