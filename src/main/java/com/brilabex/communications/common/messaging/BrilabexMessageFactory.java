package com.brilabex.communications.common.messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Decodes messages from their binary form, and makes and joins the parts of multipart messages.
 */
public final class BrilabexMessageFactory {

	private BrilabexMessageFactory() {
	}

	private static BrilabexMessage create(byte type) {
		switch (type) {
			case BrilabexMessage.TYPE_API_REQUEST:
				return new APIRequestMessage();
			case BrilabexMessage.TYPE_AUTH_REQUEST:
				return new AuthRequestMessage();
			case BrilabexMessage.TYPE_RESPONSE:
				return new ResponseMessage();
			default:
				throw new IllegalArgumentException("Unknown message type " + type);
		}
	}

	/**
	 * Decodes what BrilabexMessage.getContent encodes.
	 */
	public static BrilabexMessage fromBinary(byte[] content) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
		BrilabexMessage message = create(in.readByte());
		// Only the multipart bit is tested; other flag bits are ignored.
		boolean multipart = (in.readByte() & BrilabexMessage.FLAG_MULTIPART) != 0;
		MessageContext context = message.getContext();
		context.setRequestId(in.readInt());
		context.setEndpointId(BrilabexMessage.readInteger(in));
		context.setSessionId(BrilabexMessage.readInteger(in));
		if (multipart) {
			// Arguments are evaluated left to right, so the reads follow the write order: compound
			// id, part number, part count, then the rest as the slice.
			message.setPart(in.readLong(), in.readInt(), in.readInt(), in.readAllBytes());
		}
		else {
			message.readHeader(in);
			// The body is every byte after the type's header, possibly none.
			message.readBody(in.readAllBytes());
		}
		return message;
	}

	/**
	 * A part of the message: a message of the same type and ids that carries one slice of the
	 * whole message's binary form.
	 */
	public static BrilabexMessage createPart(BrilabexMessage whole, long compoundId, int partNumber, int partCount, byte[] packet) {
		// The part keeps the type and ids of the whole message, so they can be read before the
		// parts are joined.
		BrilabexMessage part = create(whole.getMessageType());
		part.getContext().setRequestId(whole.getContext().getRequestId());
		part.getContext().setEndpointId(whole.getContext().getEndpointId());
		part.getContext().setSessionId(whole.getContext().getSessionId());
		part.setPart(compoundId, partNumber, partCount, packet);
		return part;
	}

	/**
	 * The whole message that all of its parts make, taken in any order.
	 */
	public static BrilabexMessage fromParts(Collection<BrilabexMessage> parts) throws Exception {
		// Copied so that sorting leaves the caller's collection untouched.
		List<BrilabexMessage> ordered = new ArrayList<BrilabexMessage>(parts);
		ordered.sort(new Comparator<BrilabexMessage>() {
			@Override
			public int compare(BrilabexMessage a, BrilabexMessage b) {
				return Integer.compare(a.getPartNumber(), b.getPartNumber());
			}
		});
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (BrilabexMessage part : ordered) {
			content.write(part.getPacket());
		}
		// The slices in part order rebuild the binary form of the whole message, header included,
		// so it decodes like a single message.
		return fromBinary(content.toByteArray());
	}
}
