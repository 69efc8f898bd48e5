/*
 * Encodes a response with the status and message in its header and the result table as its JSON
 * body. On decoding, readBody only keeps the raw bytes, and the result stays unset until
 * populateFromMessage parses them. The JSON work therefore happens only when a receiver asks for
 * the result, and only once.
 */
package com.brilabex.communications.common.messaging;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.types.InfoTable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The answer to a request: its status, a message and a result table. A received body is kept as
 * it came until populateFromMessage reads it.
 */
public class ResponseMessage extends BrilabexMessage {

	/**
	 * Holds the raw body bytes from readBody until populateFromMessage runs; it is null once read,
	 * or when the message was built locally.
	 */
	private byte[] _body = null;

	/**
	 * Package-private so the factory can create an empty response for fromBinary to fill.
	 */
	ResponseMessage() {
		super(new ResponseContext());
	}

	public ResponseMessage(int requestId, Integer endpointId, Integer sessionId, StatusCode resultCode, String resultMessage, InfoTable result) {
		this();
		ResponseContext context = getResponseContext();
		context.setRequestId(requestId);
		context.setEndpointId(endpointId);
		context.setSessionId(sessionId);
		context.setResultCode(resultCode);
		context.setResultMessage(resultMessage);
		context.setResult(result);
	}

	public ResponseContext getResponseContext() {
		return (ResponseContext)getContext();
	}

	/**
	 * Reads the received body into the result table.
	 */
	public void populateFromMessage() throws Exception {
		if (_body != null && _body.length > 0) {
			getResponseContext().setResult(InfoTable.fromJSON(JSONUtilities.readJSON(new String(_body, StandardCharsets.UTF_8))));
		}
		// Cleared even when empty, so a second call does not parse again and keeps the result
		// already set.
		_body = null;
	}

	@Override
	byte getMessageType() {
		return TYPE_RESPONSE;
	}

	@Override
	void writeHeader(DataOutputStream out) throws IOException {
		writeEnum(out, getResponseContext().getResultCode());
		writeString(out, getResponseContext().getResultMessage());
	}

	@Override
	void readHeader(DataInputStream in) throws IOException {
		getResponseContext().setResultCode(readEnum(in, StatusCode.class));
		getResponseContext().setResultMessage(readString(in));
	}

	@Override
	InfoTable getBody() {
		return getResponseContext().getResult();
	}

	@Override
	void readBody(byte[] body) {
		// Empty bytes are stored as well; populateFromMessage then leaves the result unset.
		_body = body;
	}

	@Override
	protected ObjectToString describe() {
		return super.describe().append("resultCode", getResponseContext().getResultCode())
			.append("resultMessage", getResponseContext().getResultMessage());
	}
}
