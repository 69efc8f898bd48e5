package com.brilabex.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class StringUtilities {

	private StringUtilities() {
	}

	/**
	 * A null value counts as empty, so " " is non-empty here but blank for isBlank.
	 */
	public static boolean isNonEmpty(String value) {
		return value != null && !value.isEmpty();
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isBlank(String value) {
		// trim removes every character up to and including space, so " \t" counts as blank.
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Reads the whole stream as UTF-8 text, closing it afterwards when asked to.
	 */
	public static String readFromStream(InputStream stream, boolean close) throws IOException {
		try {
			return new String(StreamUtilities.readStreamToByteArray(stream), StandardCharsets.UTF_8);
		}
		finally {
			// The stream is closed even when reading fails.
			if (close) {
				stream.close();
			}
		}
	}
}
