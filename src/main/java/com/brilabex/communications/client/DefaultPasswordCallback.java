package com.brilabex.communications.client;

/**
 * The callback of a configuration whose secret has not been set: it supplies none.
 */
public class DefaultPasswordCallback implements IPasswordCallback {

	@Override
	public String getSecret() {
		// Null means that no secret is supplied.
		return null;
	}
}
