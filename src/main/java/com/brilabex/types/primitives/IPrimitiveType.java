package com.brilabex.types.primitives;

import com.brilabex.types.BaseTypes;
import com.fasterxml.jackson.core.JsonGenerator;

/**
 * A value together with its base type.
 */
public interface IPrimitiveType {

	/**
	 * For a VariantPrimitive this is VARIANT, not the wrapped value's type.
	 */
	BaseTypes getBaseType();

	/**
	 * The plain Java value, for example an Integer for INTEGER or a JSONObject for JSON.
	 */
	Object getValue();

	String getStringValue();

	/**
	 * Writes the value as exactly one JSON value.
	 */
	void writeToGenerator(JsonGenerator generator) throws Exception;
}
