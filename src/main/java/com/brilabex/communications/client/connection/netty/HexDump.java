package com.brilabex.communications.client.connection.netty;

/**
 * Hexadecimal dumps of messages for trace logging.
 */
public final class HexDump {

	private HexDump() {
	}

	/**
	 * The bytes in hexadecimal, bytesPerLine to a line.
	 */
	public static String hexDumpRaw(byte[] bytes, int bytesPerLine) {
		StringBuilder dump = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// The mask makes a negative byte print as "ff" rather than "ffffffff".
			dump.append(String.format("%02x", bytes[i] & 0xff));
			// bytesPerLine must be above zero. Eight bytes at four per line give two lines.
			dump.append((i + 1) % bytesPerLine == 0 ? '\n' : ' ');
		}
		return dump.toString();
	}
}
