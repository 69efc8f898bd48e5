package com.brilabex.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants shared by the REST and WebSocket protocols: request methods, entity characteristics
 * and result status codes.
 */
public final class RESTAPIConstants {

	/**
	 * Holds constants only and is never instantiated.
	 */
	private RESTAPIConstants() {
	}

	/**
	 * The method of a request. AUTHREQUEST authenticates a new connection.
	 */
	public enum Method {
		GET, POST, PUT, AUTHREQUEST
	}

	/**
	 * The part of an entity that a request names.
	 */
	public enum Characteristic {
		Properties, Services, Events
	}

	/**
	 * Result status of a request, each with its HTTP code.
	 */
	public enum StatusCode {
		STATUS_SUCCESS(200),
		STATUS_NO_CONTENT(204),
		STATUS_BAD_REQUEST(400),
		STATUS_UNAUTHORIZED(401),
		STATUS_FORBIDDEN(403),
		STATUS_NOT_FOUND(404),
		STATUS_NOT_ACCEPTABLE(406),
		STATUS_INTERNAL_ERROR(500),
		STATUS_NOT_IMPLEMENTED(501),
		STATUS_SERVICE_UNAVAILABLE(503);

		private final int _httpCode;

		/**
		 * The HTTP code that each status stands for, for example 404 for STATUS_NOT_FOUND.
		 */
		StatusCode(int httpCode) {
			_httpCode = httpCode;
		}

		public int httpCode() {
			return _httpCode;
		}

		/**
		 * Codes from 400 up are errors.
		 */
		public boolean isError() {
			// STATUS_NO_CONTENT (204) is therefore not an error, and STATUS_BAD_REQUEST (400) is.
			return _httpCode >= 400;
		}
	}

	/**
	 * Always the standard UTF-8 charset, so no lookup by name can fail.
	 */
	public static Charset getUTF8Charset() {
		return StandardCharsets.UTF_8;
	}
}
