/*
 * A callback that is handed a ResponseMessage to act on.
 */
package com.brilabex.communications.client;

import com.brilabex.communications.common.messaging.ResponseMessage;

public interface IResponseHandler {
	void handleResponse(ResponseMessage response) throws Exception;
}
