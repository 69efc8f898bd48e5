package com.brilabex.types.primitives;

import com.brilabex.types.BaseTypes;
import com.fasterxml.jackson.core.JsonGenerator;

/**
 * A VARIANT: a value of any base type. Its value, text and JSON are those of the value it wraps.
 */
public class VariantPrimitive implements IPrimitiveType {

	private final IPrimitiveType _primitive;

	public VariantPrimitive(IPrimitiveType primitive) {
		_primitive = primitive;
	}

	@Override
	public BaseTypes getBaseType() {
		// Always VARIANT, even when it wraps null. The inner type shows only through the wrapped
		// value.
		return BaseTypes.VARIANT;
	}

	@Override
	public Object getValue() {
		// Wrapping null is allowed. The value and text are then null, and the JSON is null.
		return _primitive == null ? null : _primitive.getValue();
	}

	@Override
	public String getStringValue() {
		return _primitive == null ? null : _primitive.getStringValue();
	}

	@Override
	public void writeToGenerator(JsonGenerator generator) throws Exception {
		if (_primitive == null) {
			generator.writeNull();
		}
		else {
			_primitive.writeToGenerator(generator);
		}
	}

	@Override
	public String toString() {
		return getStringValue();
	}
}
