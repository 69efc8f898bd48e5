/*
 * Wraps a byte array as a BLOB and writes it as a Base64 JSON string; for example, bytes 1, 2 and
 * 3 are written as "AQID".
 */
package com.brilabex.types.primitives;

import com.brilabex.types.BaseTypes;
import com.fasterxml.jackson.core.JsonGenerator;

import java.util.Base64;

/**
 * A BLOB; its text and JSON forms are Base64.
 */
public class BlobPrimitive extends BasePrimitive<byte[]> {

	public BlobPrimitive(byte[] value) {
		super(value, BaseTypes.BLOB);
	}

	@Override
	public String getStringValue() {
		return _value == null ? null : Base64.getEncoder().encodeToString(_value);
	}

	@Override
	protected void writeValue(JsonGenerator generator) throws Exception {
		// Writing reuses the text form, so the JSON and the text always agree.
		generator.writeString(getStringValue());
	}
}
