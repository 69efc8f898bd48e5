package com.brilabex.common.exceptions;

/**
 * The server refused the application key of a connection.
 */
public class UnauthorizedAppKeyException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnauthorizedAppKeyException(String message) {
		// The message describes the refusal.
		super(message);
	}
}
