/*
 * Wraps an Integer as an INTEGER primitive and writes it as a JSON number.
 */
package com.brilabex.types.primitives;

import com.brilabex.types.BaseTypes;
import com.fasterxml.jackson.core.JsonGenerator;

public class IntegerPrimitive extends BasePrimitive<Integer> {

	public IntegerPrimitive(Integer value) {
		super(value, BaseTypes.INTEGER);
	}

	@Override
	protected void writeValue(JsonGenerator generator) throws Exception {
		generator.writeNumber(_value.intValue());
	}
}
