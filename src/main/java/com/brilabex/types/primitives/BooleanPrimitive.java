/*
 * Wraps a Boolean as a BOOLEAN primitive and writes it as a JSON true or false.
 */
package com.brilabex.types.primitives;

import com.brilabex.types.BaseTypes;
import com.fasterxml.jackson.core.JsonGenerator;

public class BooleanPrimitive extends BasePrimitive<Boolean> {

	public BooleanPrimitive(Boolean value) {
		super(value, BaseTypes.BOOLEAN);
	}

	@Override
	protected void writeValue(JsonGenerator generator) throws Exception {
		generator.writeBoolean(_value.booleanValue());
	}
}
