/*
 * Defines the wire format that all messages share. encode writes the common ids, then either a
 * part's slice or the subclass header and JSON body, and each call to getContent, getMessageSize
 * or writeContent runs a fresh encode. The static helpers give subclasses encodings that can carry
 * null, and the factory reads them back in the same order.
 */
package com.brilabex.communications.common.messaging;

import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.types.InfoTable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A message between client and server. Its binary form is a header (type, flags, request,
 * endpoint and session ids, then the header of its type) and a body, the JSON of an InfoTable. A
 * part of a multipart message carries, after the ids, the compound id, its part number and count,
 * and a slice of the whole message's binary form.
 */
public abstract class BrilabexMessage {

	/**
	 * This is the first byte of the binary form, and BrilabexMessageFactory maps each code back to
	 * its class, so a new code needs a case there as well.
	 */
	static final byte TYPE_API_REQUEST = 1;
	static final byte TYPE_AUTH_REQUEST = 2;
	static final byte TYPE_RESPONSE = 3;
	static final byte FLAG_MULTIPART = 1;

	/** Bytes of a part's header, before its slice. */
	public static final int PART_HEADER_SIZE = 30;

	private final MessageContext _context;
	private int _partNumber = 0;
	private int _partCount = 0;
	/**
	 * Holds the slice of the whole message's bytes that this part carries; it stays null for a
	 * whole message, whose partCount is 0.
	 */
	private byte[] _packet = null;

	protected BrilabexMessage(MessageContext context) {
		_context = context;
	}

	public MessageContext getContext() {
		return _context;
	}

	public boolean isMultipart() {
		return _partCount > 0;
	}

	public int getPartNumber() {
		return _partNumber;
	}

	public int getPartCount() {
		return _partCount;
	}

	byte[] getPacket() {
		return _packet;
	}

	void setPart(long compoundId, int partNumber, int partCount, byte[] packet) {
		_context.setCompoundId(compoundId);
		_partNumber = partNumber;
		_partCount = partCount;
		_packet = packet;
	}

	abstract byte getMessageType();

	abstract void writeHeader(DataOutputStream out) throws IOException;

	abstract void readHeader(DataInputStream in) throws IOException;

	/**
	 * The table the body carries, or null for none.
	 */
	abstract InfoTable getBody();

	abstract void readBody(byte[] body) throws Exception;

	private FastByteArrayOutputStream encode() throws Exception {
		FastByteArrayOutputStream stream = new FastByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(stream);
		out.writeByte(getMessageType());
		out.writeByte(isMultipart() ? FLAG_MULTIPART : 0);
		out.writeInt(_context.getRequestId());
		writeInteger(out, _context.getEndpointId());
		writeInteger(out, _context.getSessionId());
		// The fixed ids take 14 bytes (1 + 1 + 4 + 4 + 4) and the part fields take 16 more (8 + 4
		// + 4), which gives the PART_HEADER_SIZE of 30.
		if (isMultipart()) {
			out.writeLong(_context.getCompoundId());
			out.writeInt(_partNumber);
			out.writeInt(_partCount);
			out.write(_packet);
		}
		else {
			writeHeader(out);
			InfoTable body = getBody();
			if (body != null) {
				// The body has no length prefix: the decoder takes every byte left after the
				// header as the body, so it has to come last.
				out.write(JSONUtilities.writeInfoTableToString(body).getBytes(StandardCharsets.UTF_8));
			}
		}
		out.flush();
		return stream;
	}

	/**
	 * The binary form of the message.
	 */
	public byte[] getContent() throws Exception {
		return encode().toByteArray();
	}

	public int getMessageSize() throws Exception {
		// Runs a full encode just to measure, so it costs as much as building the content.
		return encode().getSize();
	}

	public void writeContent(IConnection connection) throws Exception {
		connection.sendBinaryMessage(encode());
	}

	static void writeInteger(DataOutputStream out, Integer value) throws IOException {
		// Integer.MIN_VALUE marks null, so that value itself reads back as null.
		out.writeInt(value == null ? Integer.MIN_VALUE : value.intValue());
	}

	static Integer readInteger(DataInputStream in) throws IOException {
		int value = in.readInt();
		return value == Integer.MIN_VALUE ? null : Integer.valueOf(value);
	}

	static void writeString(DataOutputStream out, String value) throws IOException {
		// A boolean flag comes before the text so that null and an empty string stay distinct;
		// writeUTF limits the text to 65535 encoded bytes.
		out.writeBoolean(value != null);
		if (value != null) {
			out.writeUTF(value);
		}
	}

	static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	static void writeEnum(DataOutputStream out, Enum<?> value) throws IOException {
		// -1 marks null; readEnum reads the byte as signed and indexes the constants by ordinal,
		// so the order of each enum's constants is part of the format.
		out.writeByte(value == null ? -1 : value.ordinal());
	}

	static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> type) throws IOException {
		int ordinal = in.readByte();
		return ordinal < 0 ? null : type.getEnumConstants()[ordinal];
	}

	protected ObjectToString describe() {
		ObjectToString buf = new ObjectToString(this);
		buf.append("requestId", _context.getRequestId())
			.append("endpointId", _context.getEndpointId())
			.append("sessionId", _context.getSessionId());
		if (isMultipart()) {
			// Part numbers start at 0 but print from 1, so part 0 of 3 shows as 1/3.
			buf.append("compoundId", _context.getCompoundId()).append("part", _partNumber + 1 + "/" + _partCount);
		}
		return buf;
	}

	@Override
	public String toString() {
		return describe().toString();
	}
}
