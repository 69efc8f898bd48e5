package com.brilabex.common.utils;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtilities {

	private StreamUtilities() {
	}

	/**
	 * Reads the stream to its end; the stream stays open.
	 */
	public static byte[] readStreamToByteArray(InputStream stream) throws IOException {
		// Reads the whole stream into memory at once. Requires Java 9 or later.
		return stream.readAllBytes();
	}
}
