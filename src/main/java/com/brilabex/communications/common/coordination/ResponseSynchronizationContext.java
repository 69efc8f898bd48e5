package com.brilabex.communications.common.coordination;

import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.messaging.BrilabexMessageFactory;
import com.brilabex.communications.common.messaging.RequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lets the sender of a request wait for its response. The parts of a multipart response are
 * joined before the waiter is released.
 */
public class ResponseSynchronizationContext {

	private final RequestMessage _request;
	private final long _startTime = System.currentTimeMillis();
	/**
	 * A count of one: the first complete response releases every waiter. Later calls may replace
	 * the response, but the latch stays open.
	 */
	private final CountDownLatch _latch = new CountDownLatch(1);
	private final Map<Integer, BrilabexMessage> _parts = new HashMap<Integer, BrilabexMessage>();
	private volatile ResponseMessage _response = null;
	private volatile long _duration = 0;

	public ResponseSynchronizationContext(RequestMessage request) {
		_request = request;
	}

	public void processResponse(ResponseMessage response) throws Exception {
		if (response.isMultipart()) {
			synchronized (_parts) {
				_parts.put(response.getPartNumber(), response);
				// Until the distinct part numbers reach the part count, nothing is stored and the
				// waiter stays blocked.
				if (_parts.size() < response.getPartCount()) {
					return;
				}
				response = (ResponseMessage)BrilabexMessageFactory.fromParts(_parts.values());
			}
		}
		// Set before countDown, so a released waiter always finds the response and its duration.
		_response = response;
		_duration = System.currentTimeMillis() - _startTime;
		_latch.countDown();
	}

	/**
	 * Waits for the response; false when the time ran out first.
	 */
	public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
		return _latch.await(timeout, unit);
	}

	public ResponseMessage getResponse() {
		return _response;
	}

	/**
	 * Milliseconds from the creation of the context to the response.
	 */
	public long getDuration() {
		return _duration;
	}

	/**
	 * Keyed by the request id, not by the compound id of the response's parts.
	 */
	public int getSyncRequestId() {
		return _request.getContext().getRequestId();
	}
}
