/*
 * Routes each incoming message. Responses go straight to the response handler, while requests run
 * on a thread pool that start() builds and shutdown() drops. A pooled task hands the request
 * handler a response preset to success and turns any handler exception into an internal-error
 * response. It then sends that response back through the endpoint the request came from. start()
 * must run before any request arrives, or process throws.
 */
package com.brilabex.communications.client.processor;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.communications.client.IRequestHandler;
import com.brilabex.communications.client.IResponseHandler;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.IMessageProcessor;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.messaging.MessageContext;
import com.brilabex.communications.common.messaging.ResponseMessage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the registered request handler for each request from the server on a thread pool, and
 * sends the response it filled back through the endpoint. Responses go to the response handler.
 */
public class ClientMessageProcessor implements IMessageProcessor {

	private static final Logger _logger = LoggerFactory.getLogger(ClientMessageProcessor.class);

	private final int _minThreads;
	private final int _maxThreads;
	private final int _threadTimeout;
	private final int _queueSize;
	/**
	 * Null while stopped; guarded by this, so start, shutdown and process see one value.
	 */
	private ThreadPoolExecutor _executor = null;
	private IRequestHandler _requestHandler = null;
	private IResponseHandler _responseHandler = null;

	public ClientMessageProcessor(int minThreads, int maxThreads, int threadTimeout, int queueSize) {
		_minThreads = minThreads;
		_maxThreads = maxThreads;
		_threadTimeout = threadTimeout;
		_queueSize = queueSize;
	}

	/**
	 * Sets the handler of requests, in place of the one set before.
	 */
	public void registerRequestHandler(IRequestHandler handler) {
		_requestHandler = handler;
	}

	public void registerResponseHandler(IResponseHandler handler) {
		_responseHandler = handler;
	}

	public synchronized void start() {
		if (_executor == null) {
			// Threads above the minimum are added only when the queue is full, and idle ones end
			// after the timeout in milliseconds. With 2 threads minimum, 4 maximum and a queue of
			// 10, a third concurrent request waits in the queue. The fifteenth is rejected and
			// execute throws out of process.
			_executor = new ThreadPoolExecutor(_minThreads, _maxThreads, _threadTimeout, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(_queueSize));
		}
	}

	public synchronized void shutdown() {
		if (_executor != null) {
			// Interrupts running handlers and discards queued requests, which then get no
			// response.
			_executor.shutdownNow();
			_executor = null;
		}
	}

	@Override
	public void process(final BrilabexMessage message, final CommunicationEndpoint endpoint) throws Exception {
		if (message instanceof ResponseMessage) {
			// Runs on the calling thread, not the pool.
			_responseHandler.handleResponse((ResponseMessage)message);
		}
		else if (message instanceof APIRequestMessage) {
			ThreadPoolExecutor executor;
			synchronized (this) {
				executor = _executor;
			}
			if (executor == null) {
				throw new IllegalStateException("The message processor is not started");
			}
			executor.execute(new Runnable() {
				@Override
				public void run() {
					handleRequest((APIRequestMessage)message, endpoint);
				}
			});
		}
	}

	private void handleRequest(APIRequestMessage request, CommunicationEndpoint endpoint) {
		MessageContext context = request.getContext();
		// Preset to success, so a handler that only fills in a result need not set the status.
		ResponseMessage response = new ResponseMessage(context.getRequestId(), context.getEndpointId(), context.getSessionId(),
			StatusCode.STATUS_SUCCESS, null, null);
		try {
			_requestHandler.handleRequest(request, response);
		}
		catch (Exception e) {
			_logger.error("Request handler failed on {}", request, e);
			response.getResponseContext().setResultCode(StatusCode.STATUS_INTERNAL_ERROR);
			response.getResponseContext().setResultMessage(e.getMessage());
			// Clears any partial result the failed handler left, so only the error is sent.
			response.getResponseContext().setResult(null);
		}
		try {
			endpoint.sendResponse(response);
		}
		catch (Exception e) {
			// A failed send is only logged; the request gets no second attempt.
			_logger.error("Unable to send the response to {}", request, e);
		}
	}
}
