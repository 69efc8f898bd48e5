package com.brilabex.communications.common.coordination;

import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.messaging.BrilabexMessageFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Gathers the parts of a multipart request, which arrive in any order, into the whole request.
 */
public class RequestSynchronizationContext {

	private final long _compoundId;
	private final Map<Integer, BrilabexMessage> _parts = new HashMap<Integer, BrilabexMessage>();
	/**
	 * Volatile because getLastPacketTime reads it without the lock.
	 */
	private volatile long _lastPacketTime = System.currentTimeMillis();
	private APIRequestMessage _request = null;

	public RequestSynchronizationContext(APIRequestMessage firstPart) {
		// The first part only supplies the key and is not stored; it counts once passed to
		// processRequest.
		_compoundId = firstPart.getContext().getCompoundId();
	}

	public synchronized void processRequest(APIRequestMessage part) throws Exception {
		_lastPacketTime = System.currentTimeMillis();
		// A part number seen again replaces the earlier part instead of counting twice.
		_parts.put(part.getPartNumber(), part);
		// Joins once, when the distinct part numbers reach the part count. Later parts are stored
		// but leave the request as it is.
		if (_request == null && _parts.size() == part.getPartCount()) {
			_request = (APIRequestMessage)BrilabexMessageFactory.fromParts(_parts.values());
		}
	}

	public synchronized boolean isCompleted() {
		return _request != null;
	}

	/**
	 * The whole request, once every part has arrived.
	 */
	public synchronized APIRequestMessage getRequest() {
		return _request;
	}

	public long getLastPacketTime() {
		return _lastPacketTime;
	}

	/**
	 * The compound id that the parts share, the key of the context among the pending requests.
	 */
	public Long getSyncRequestId() {
		return _compoundId;
	}
}
