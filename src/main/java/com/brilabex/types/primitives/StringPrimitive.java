/*
 * Wraps a String as a STRING primitive and writes it as a JSON string.
 */
package com.brilabex.types.primitives;

import com.brilabex.types.BaseTypes;
import com.fasterxml.jackson.core.JsonGenerator;

public class StringPrimitive extends BasePrimitive<String> {

	public StringPrimitive(String value) {
		super(value, BaseTypes.STRING);
	}

	@Override
	protected void writeValue(JsonGenerator generator) throws Exception {
		generator.writeString(_value);
	}
}
