package com.brilabex.communications.common.messaging;

/**
 * Authenticates a new connection with the application key. A further connection of a session also
 * names the session and its connection group.
 */
public class AuthRequestMessage extends RequestMessage {

	/**
	 * Names the connection group that the connection joins.
	 */
	public void assignEndpointId(Integer endpointId) {
		// Travels as the endpoint id among the common ids of the header.
		getRequestContext().setEndpointId(endpointId);
	}

	@Override
	byte getMessageType() {
		return TYPE_AUTH_REQUEST;
	}
}
