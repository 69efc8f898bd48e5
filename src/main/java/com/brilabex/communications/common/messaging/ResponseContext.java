/*
 * Adds a response's outcome to the shared ids; ResponseMessage writes the status and message into
 * its header and the result table as its body.
 */
package com.brilabex.communications.common.messaging;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.types.InfoTable;

/**
 * The outcome of a request: its status, a message and the result table.
 */
public class ResponseContext extends MessageContext {

	private StatusCode _resultCode;
	private String _resultMessage;
	/**
	 * Null means no body; on receipt it stays null until populateFromMessage parses the stored
	 * bytes.
	 */
	private InfoTable _result;

	public StatusCode getResultCode() {
		return _resultCode;
	}

	public void setResultCode(StatusCode resultCode) {
		_resultCode = resultCode;
	}

	public String getResultMessage() {
		return _resultMessage;
	}

	public void setResultMessage(String resultMessage) {
		_resultMessage = resultMessage;
	}

	public InfoTable getResult() {
		return _result;
	}

	public void setResult(InfoTable result) {
		_result = result;
	}
}
