package com.brilabex.communications.client.things.tunnels;

import java.io.IOException;

/**
 * Base64 text of the tunnel data, as the tunnel's text frames carry it.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Uses the basic alphabet, with padding and no line breaks.
	 */
	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String text) throws IOException {
		try {
			return java.util.Base64.getDecoder().decode(text);
		}
		catch (IllegalArgumentException e) {
			// Bad text comes out as a checked IOException that keeps the original cause.
			throw new IOException("Invalid Base64 data", e);
		}
	}
}
