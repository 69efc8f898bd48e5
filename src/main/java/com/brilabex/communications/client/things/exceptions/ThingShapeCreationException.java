package com.brilabex.communications.client.things.exceptions;

/**
 * A thing shape could not be added to a template.
 */
public class ThingShapeCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the underlying failure as the cause, which may be null.
	 */
	public ThingShapeCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
