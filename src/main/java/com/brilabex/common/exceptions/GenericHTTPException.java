/*
 * Wraps a failed request's StatusCode in an exception whose message joins a base message with an
 * optional reason.
 */
package com.brilabex.common.exceptions;

import com.brilabex.common.RESTAPIConstants.StatusCode;

/**
 * A request that failed with an error status.
 */
public class GenericHTTPException extends Exception {

	private static final long serialVersionUID = 1L;

	private final StatusCode _statusCode;

	public GenericHTTPException(String message, StatusCode statusCode) {
		this(message, null, statusCode);
	}

	public GenericHTTPException(String message, String reason, StatusCode statusCode) {
		// With a reason the text becomes message + ": " + reason, e.g. "Read failed: timeout"; a
		// null reason keeps the message alone.
		super(reason == null ? message : message + ": " + reason);
		_statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return _statusCode;
	}
}
