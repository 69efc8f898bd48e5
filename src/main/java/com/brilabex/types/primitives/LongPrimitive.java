/*
 * Wraps any Number as a LONG primitive through longValue, so 2.9 is stored as 2.
 */
package com.brilabex.types.primitives;

import com.brilabex.types.BaseTypes;
import com.fasterxml.jackson.core.JsonGenerator;

public class LongPrimitive extends BasePrimitive<Long> {

	public LongPrimitive(Number value) {
		super(value == null ? null : Long.valueOf(value.longValue()), BaseTypes.LONG);
	}

	@Override
	protected void writeValue(JsonGenerator generator) throws Exception {
		generator.writeNumber(_value.longValue());
	}
}
