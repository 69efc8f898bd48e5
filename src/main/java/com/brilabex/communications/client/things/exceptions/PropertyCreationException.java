package com.brilabex.communications.client.things.exceptions;

/**
 * A property of a thing shape could not be created.
 */
public class PropertyCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the underlying failure as the cause, which may be null.
	 */
	public PropertyCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
