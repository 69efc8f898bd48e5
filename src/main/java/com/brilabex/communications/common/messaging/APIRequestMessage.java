package com.brilabex.communications.common.messaging;

/**
 * A request on an entity: a service call, a property read or write, an event.
 */
public class APIRequestMessage extends RequestMessage {

	@Override
	byte getMessageType() {
		// Written first in the binary form; the factory reads it back to pick this class.
		return TYPE_API_REQUEST;
	}
}
