package com.brilabex.communications.client.things.exceptions;

/**
 * A service of a thing shape could not be created.
 */
public class ServiceCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the underlying failure as the cause, which may be null.
	 */
	public ServiceCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
