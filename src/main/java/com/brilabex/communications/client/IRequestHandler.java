package com.brilabex.communications.client;

import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;

/**
 * Handles a request from the server by filling in the response that is sent back.
 */
public interface IRequestHandler {
	/**
	 * Fills in the result, or the result code and message, on the response's context.
	 */
	void handleRequest(APIRequestMessage request, ResponseMessage response) throws Exception;
}
