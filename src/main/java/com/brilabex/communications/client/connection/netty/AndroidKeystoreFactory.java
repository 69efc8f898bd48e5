package com.brilabex.communications.client.connection.netty;

import java.io.InputStream;

/**
 * Supplies the client key store on Android, where the caller hands it in.
 */
public interface AndroidKeystoreFactory {
	String getStoreType();

	/**
	 * The caller supplies the key store's content, store type and password.
	 */
	InputStream createStream();

	char[] getPassword();
}
