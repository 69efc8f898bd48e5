/*
 * Part of the stand-in for the platform server (see StubServer): the server side of one edge
 * session, built on the SDK's own CommunicationEndpoint. Its connections are the session's pipes.
 */
package com.brilabex.stub;

import com.brilabex.communications.common.coordination.RequestSynchronizationContext;
import com.brilabex.communications.common.coordination.ResponseSynchronizationContext;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;

public class StubEndpoint extends CommunicationEndpoint {

	private final StubServer _server;

	public StubEndpoint(StubServer server) {
		super(CommunicationEndpoint.generateID());
		_server = server;
		setBrilabexSessionId(getId());
		registerContainer(server);
	}

	@Override
	public boolean isClientEndpoint() {
		return false;
	}

	/**
	 * Responses complete the server's own requests; requests from the edge, once whole, are
	 * answered from the server's things.
	 */
	@Override
	public void messageReceived(BrilabexMessage message) throws Exception {
		if (message instanceof ResponseMessage) {
			ResponseSynchronizationContext sync = getPendingOutboundRequests().get(Long.valueOf(message.getContext().getRequestId()));
			if (sync != null) {
				sync.processResponse((ResponseMessage)message);
			}
		}
		else if (message instanceof APIRequestMessage) {
			APIRequestMessage request = (APIRequestMessage)message;
			if (request.isMultipart()) {
				RequestSynchronizationContext sync = checkPendingInboundRequest(request);
				sync.processRequest(request);
				if (!sync.isCompleted()) {
					return;
				}
				getPendingInboundRequests().remove(request.getContext().getCompoundId());
				request = sync.getRequest();
			}
			sendResponse(_server.handle(request));
		}
	}
}
