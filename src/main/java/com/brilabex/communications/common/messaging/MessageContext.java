package com.brilabex.communications.common.messaging;

/**
 * The ids every message carries. A multipart message also carries the compound id that its parts
 * share.
 */
public class MessageContext {

	private int _requestId;
	/**
	 * Null endpoint and session ids are allowed; they travel as Integer.MIN_VALUE.
	 */
	private Integer _endpointId;
	private Integer _sessionId;
	private long _compoundId;

	public int getRequestId() {
		return _requestId;
	}

	public void setRequestId(int requestId) {
		_requestId = requestId;
	}

	public Integer getEndpointId() {
		return _endpointId;
	}

	public void setEndpointId(Integer endpointId) {
		_endpointId = endpointId;
	}

	public Integer getSessionId() {
		return _sessionId;
	}

	public void setSessionId(Integer sessionId) {
		_sessionId = sessionId;
	}

	public long getCompoundId() {
		return _compoundId;
	}

	/**
	 * Package-private: only setPart assigns it, for parts.
	 */
	void setCompoundId(long compoundId) {
		_compoundId = compoundId;
	}
}
