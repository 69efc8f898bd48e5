/*
 * Routes each message arriving at this client endpoint by its kind. Responses are matched by
 * request id to a pending outbound request context and handed to it. API requests go to the
 * configured message processor; multipart ones are first gathered in a pending inbound context and
 * dispatched once complete. Any other message type is answered with a bad-request response. When
 * no processor is configured, an internal-error response is sent back instead of dispatching.
 */
package com.brilabex.communications.client.endpoints;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.common.coordination.RequestSynchronizationContext;
import com.brilabex.communications.common.coordination.ResponseSynchronizationContext;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DispatchingClientEndpoint extends ClientCommunicationEndpoint {

    private static Logger _logger = LoggerFactory.getLogger(DispatchingClientEndpoint.class);

    public DispatchingClientEndpoint(final ClientConfigurator config) throws Exception {
        super(config);
    }

    public DispatchingClientEndpoint(final int id, final ClientConfigurator config) throws Exception {
        super(id, config);
    }

    @Override
    public void messageReceived(final BrilabexMessage message) {
        // Runs for every incoming message, before the response lookup below, including messages
        // that are later rejected.
        this.cleanupDeadRequests();

        try {
            if (message instanceof ResponseMessage) {
                // We're only interested in the request context ID for cross-correlation purposes
                Long standardSyncContextKey = Long.valueOf(message.getContext().getRequestId());

                // The pending map is only walked when trace logging is on, so the listing costs
                // nothing otherwise.
                if (_logger.isTraceEnabled()) {
                    _logger.trace("requests waiting for responses [{}]:", getPendingOutboundRequests().size());

                    for (Map.Entry<Long, ResponseSynchronizationContext> rsc : getPendingOutboundRequests().entrySet()) {
                        _logger.trace("[target key: {}, pending request key: {}]", standardSyncContextKey, rsc.getKey());
                    }
                }

                // RESPONSE from previous request processing
                ResponseSynchronizationContext sync = getPendingOutboundRequests().get(standardSyncContextKey);
                // A response with no matching pending entry is only logged. No reply is sent and
                // nothing else changes.
                if (sync != null) {
                    // The cast holds because the instanceof check above selected this branch.
                    sync.processResponse((ResponseMessage) message);

                    if (_logger.isDebugEnabled()) {
                        _logger.debug("RESPONSE received [endpoint id: {}, duration: {}] {}", getId(), sync.getDuration(), message);
                    }
                }
                else {
                    // This could happen if the request timed-out waiting for the response before the response was received.
                    _logger.warn(
                            "NULL MessageSynchronizationContext!  Request either timed-out waiting for this response, or it was received by mistake: {}",
                            message);
                }
            }
            else if (message instanceof APIRequestMessage) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("API REQUEST received [endpoint id: {}] {}", getId(), message);
                }

                if (message.isMultipart()) {
                    // Kept for the error response and the cleanup warning, since the context
                    // itself is looked up by the message rather than by this value.
                    final int requestId = message.getContext().getRequestId();

                    // REQUEST from server
                    RequestSynchronizationContext sync = checkPendingInboundRequest((APIRequestMessage) message);

                    // Each part is fed to the same context. Until isCompleted reports true,
                    // nothing is dispatched and the context stays in the pending inbound map.
                    sync.processRequest((APIRequestMessage) message);

                    if (sync.isCompleted()) {
                        try {
                            if (this.getMessageProcessor() != null) {
                                // Passes the request assembled by the context, not the part that
                                // just arrived.
                                this.getMessageProcessor().process(sync.getRequest(), this);
                            }
                            else {
                                // When no processor is configured, a multipart request is still
                                // removed from the pending map by the finally block after this
                                // error reply.
                                final String errorMsg =
                                        String.format("No MessageProcessor is configured, message has been rejected: %s", message);

                                _logger.warn(errorMsg);
                                ResponseMessage errorResponse =
                                        new ResponseMessage(requestId, message.getContext().getEndpointId(), message.getContext().getSessionId(),
                                                RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, errorMsg, null);
                                this.sendResponse(errorResponse);
                            }
                        }
                        finally {
                            // The removal sits in finally so the context leaves the pending map
                            // even if the processor or sendResponse throws. It is keyed by the
                            // compound id, not the plain request id used for responses.
                            RequestSynchronizationContext removedContext =
                                    this.getPendingInboundRequests().remove(Long.valueOf(message.getContext().getCompoundId()));

                            if (removedContext == null) {
                                // A missing entry is only logged. Processing has already happened
                                // by this point.
                                _logger.warn("RequestSynchronizationContext [request id: {}] was not found during cleanup.", requestId);
                            }
                        }
                    }
                }

                else { // Singular message processing
                    // A single-part request skips the synchronization context entirely and is
                    // dispatched as received.
                    if (this.getMessageProcessor() != null) {
                        this.getMessageProcessor().process(message, this);
                    }
                    else {
                        final String errorMsg =
                                String.format("No MessageProcessor is configured, message has been rejected: %s", message);

                        _logger.warn(errorMsg);
                        ResponseMessage errorResponse =
                                new ResponseMessage(message.getContext().getRequestId(), message.getContext().getEndpointId(), message.getContext()
                                        .getSessionId(),
                                        RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, errorMsg, null);
                        this.sendResponse(errorResponse);
                    }
                }
            }
            else {
                // A message that is neither a response nor an API request gets STATUS_BAD_REQUEST.
                // A missing processor gets STATUS_INTERNAL_ERROR instead.
                final String errorMsg = String.format("Unsupported message type received, message has been rejected: %s", message);
                _logger.warn(errorMsg);
                ResponseMessage errorResponse =
                        new ResponseMessage(message.getContext().getRequestId(), message.getContext().getEndpointId(), message.getContext()
                                .getSessionId(),
                                RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST, errorMsg, null);
                this.sendResponse(errorResponse);
            }
        }
        catch (Exception e) {
            // Any exception, including one thrown while sending an error response, ends here and
            // is logged rather than rethrown to the caller.
            _logger.error("*** UNHANDLED EXCEPTION trying to process message*** {}", e.getMessage(), e);
        }
    }

}
