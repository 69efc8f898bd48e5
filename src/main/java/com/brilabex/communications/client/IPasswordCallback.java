package com.brilabex.communications.client;

/**
 * Supplies a secret when it is needed: the application key of a connection, or a proxy password.
 */
public interface IPasswordCallback {
	/**
	 * Returning null supplies no secret, as DefaultPasswordCallback does.
	 */
	String getSecret();
}
