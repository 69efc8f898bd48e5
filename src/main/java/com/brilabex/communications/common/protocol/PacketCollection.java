package com.brilabex.communications.common.protocol;

import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.messaging.BrilabexMessageFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The parts of a message too large for one packet. Each part is at most MAX_PACKET_SIZE bytes and
 * carries the multipart flag, the compound id of the set, its part number and the part count.
 */
public class PacketCollection {

	public static final int MAX_PACKET_SIZE = 8192;

	private final List<BrilabexMessage> _packets = new ArrayList<BrilabexMessage>();

	public PacketCollection(BrilabexMessage message) throws Exception {
		byte[] content = message.getContent();
		// One id shared by every part of this message, so the receiver can join them.
		long compoundId = UniqueID.globalCounter();
		// 8192 - 30 = 8162 bytes of the whole message per part, so no part exceeds 8192 bytes.
		int sliceSize = MAX_PACKET_SIZE - BrilabexMessage.PART_HEADER_SIZE;
		// Rounds up: 20000 bytes give (20000 + 8161) / 8162 = 3 parts, the last holding 3676
		// bytes.
		int partCount = (content.length + sliceSize - 1) / sliceSize;
		for (int part = 0; part < partCount; part++) {
			// The min trims the last slice to the end of the content.
			byte[] slice = Arrays.copyOfRange(content, part * sliceSize, Math.min(content.length, (part + 1) * sliceSize));
			_packets.add(BrilabexMessageFactory.createPart(message, compoundId, part, partCount, slice));
		}
	}

	/**
	 * Sends every part, in order, on the one connection.
	 */
	public void sendMessages(IConnection connection) throws Exception {
		for (BrilabexMessage packet : _packets) {
			packet.writeContent(connection);
		}
	}
}
