package com.brilabex.communications.client.things.exceptions;

/**
 * A class cannot serve as a thing shape of a template.
 */
public class InvalidThingShapeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries no cause; the message alone says why the class fails.
	 */
	public InvalidThingShapeException(String message) {
		super(message);
	}
}
