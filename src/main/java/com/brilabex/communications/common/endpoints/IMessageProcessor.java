package com.brilabex.communications.common.endpoints;

import com.brilabex.communications.common.messaging.BrilabexMessage;

/**
 * Handles the messages that an endpoint receives and does not answer itself.
 */
public interface IMessageProcessor {
	/**
	 * The endpoint is the one that received the message.
	 */
	void process(BrilabexMessage message, CommunicationEndpoint endpoint) throws Exception;
}
