/*
 * Gives both request types one header and body encoding. writeHeader and readHeader must keep the
 * same field order, and the parameters travel as the JSON of a table whose first row becomes the
 * parameters again on reading. getRequestContext casts back the RequestContext created in the
 * constructor.
 */
package com.brilabex.communications.common.messaging;

import com.brilabex.common.RESTAPIConstants.Characteristic;
import com.brilabex.common.RESTAPIConstants.Method;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.types.InfoTable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A request; its body is the parameters as a one-row table.
 */
public abstract class RequestMessage extends BrilabexMessage {

	protected RequestMessage() {
		super(new RequestContext());
	}

	public RequestContext getRequestContext() {
		return (RequestContext)getContext();
	}

	@Override
	void writeHeader(DataOutputStream out) throws IOException {
		RequestContext context = getRequestContext();
		// The order here must match readHeader exactly, since the fields carry no names or tags.
		writeEnum(out, context.getMethod());
		writeEnum(out, context.getEntityType());
		writeString(out, context.getEntityName());
		writeEnum(out, context.getCharacteristic());
		writeString(out, context.getTarget());
		writeString(out, context.getAppKey());
	}

	@Override
	void readHeader(DataInputStream in) throws IOException {
		RequestContext context = getRequestContext();
		context.setMethod(readEnum(in, Method.class));
		context.setEntityType(readEnum(in, BrilabexEntityTypes.class));
		context.setEntityName(readString(in));
		context.setCharacteristic(readEnum(in, Characteristic.class));
		context.setTarget(readString(in));
		context.setAppKey(readString(in));
	}

	@Override
	InfoTable getBody() {
		// With no parameters this returns null, and encode then writes no body bytes.
		return getRequestContext().getParameters() == null ? null : getRequestContext().getParameters().toInfoTable();
	}

	@Override
	void readBody(byte[] body) throws Exception {
		// An empty body leaves the parameters null, the same as a request sent without any; only
		// the first row is kept, and any further rows are ignored.
		if (body.length > 0) {
			InfoTable parameters = InfoTable.fromJSON(JSONUtilities.readJSON(new String(body, StandardCharsets.UTF_8)));
			getRequestContext().setParameters(parameters.getFirstRow());
		}
	}

	@Override
	protected ObjectToString describe() {
		RequestContext context = getRequestContext();
		// Builds the target as entityType/entityName/characteristic/target, for example
		// Things/Motor/Services/Start, and a missing part shows as null.
		return super.describe().append("method", context.getMethod())
			.append("target", context.getEntityType() + "/" + context.getEntityName() + "/" + context.getCharacteristic() + "/" + context.getTarget());
	}
}
