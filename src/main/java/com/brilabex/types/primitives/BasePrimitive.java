/*
 * Base for the typed primitives: it stores a value and its base type once. It handles a null value
 * itself, so subclasses only ever write non-null values.
 */
package com.brilabex.types.primitives;

import com.brilabex.types.BaseTypes;
import com.fasterxml.jackson.core.JsonGenerator;

/**
 * Holds the value of a primitive; subclasses write it as JSON.
 */
public abstract class BasePrimitive<T> implements IPrimitiveType {

	protected final T _value;
	private final BaseTypes _baseType;

	protected BasePrimitive(T value, BaseTypes baseType) {
		_value = value;
		_baseType = baseType;
	}

	@Override
	public BaseTypes getBaseType() {
		return _baseType;
	}

	@Override
	public T getValue() {
		return _value;
	}

	/**
	 * The text is the value's toString unless a subclass overrides it; null stays null, so
	 * toString can return null as well.
	 */
	@Override
	public String getStringValue() {
		return _value == null ? null : _value.toString();
	}

	@Override
	public void writeToGenerator(JsonGenerator generator) throws Exception {
		if (_value == null) {
			generator.writeNull();
		}
		else {
			writeValue(generator);
		}
	}

	/**
	 * Writes the non-null value.
	 */
	protected abstract void writeValue(JsonGenerator generator) throws Exception;

	@Override
	public String toString() {
		return getStringValue();
	}
}
