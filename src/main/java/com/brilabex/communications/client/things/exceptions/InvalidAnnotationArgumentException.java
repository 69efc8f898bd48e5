package com.brilabex.communications.client.things.exceptions;

/**
 * The annotations of a template name a shape that cannot be found or built.
 */
public class InvalidAnnotationArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the cause's toString(), or null without a cause.
	 */
	public InvalidAnnotationArgumentException(Throwable cause) {
		super(cause);
	}
}
