package com.brilabex.communications.client.connection.netty;

import java.io.InputStream;

/**
 * Supplies the trust store on Android, where the caller hands it in.
 */
public interface AndroidTruststoreFactory {
	/**
	 * The store type that the stream's content is read as.
	 */
	String getStoreType();

	InputStream createStream();

	char[] getPassword();

	/**
	 * Whether the system's certificate authorities are trusted too.
	 */
	boolean useSystemStore();
}
