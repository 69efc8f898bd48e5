package com.brilabex.common.exceptions;

import com.brilabex.common.RESTAPIConstants.StatusCode;

/**
 * A request that a thing refused; its status is answered to the caller of the service.
 */
public class InvalidRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	private final StatusCode _statusCode;

	public InvalidRequestException(String message, StatusCode statusCode) {
		super(message);
		// ConnectedThingClient answers this status to the caller instead of a result.
		_statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return _statusCode;
	}
}
