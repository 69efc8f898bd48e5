package com.brilabex.communications.client.things.exceptions;

/**
 * A shape's local configuration could not be read or written.
 */
public class ConfigurationPersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause is null when no saved file exists yet.
	 */
	public ConfigurationPersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
