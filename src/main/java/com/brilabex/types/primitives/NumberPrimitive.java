package com.brilabex.types.primitives;

import com.brilabex.types.BaseTypes;
import com.fasterxml.jackson.core.JsonGenerator;

/**
 * A NUMBER, held as a Double whatever Number it is made from.
 */
public class NumberPrimitive extends BasePrimitive<Double> {

	public NumberPrimitive(Number value) {
		// A Long beyond 2^53 may not keep its exact value as a Double.
		super(value == null ? null : Double.valueOf(value.doubleValue()), BaseTypes.NUMBER);
	}

	@Override
	protected void writeValue(JsonGenerator generator) throws Exception {
		generator.writeNumber(_value.doubleValue());
	}
}
