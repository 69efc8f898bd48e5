package com.brilabex.communications.common;

/**
 * Builds the text of an object as its name followed by bracketed name=value pairs.
 */
public class ObjectToString {

	private final StringBuilder _buffer = new StringBuilder();
	/**
	 * Set false by the first append, so the comma separator goes only between pairs.
	 */
	private boolean _empty = true;

	public ObjectToString(Object object) {
		this(object.getClass().getSimpleName());
	}

	public ObjectToString(String name) {
		_buffer.append(name).append(" [");
	}

	public ObjectToString append(String name, Object value) {
		if (!_empty) {
			_buffer.append(", ");
		}
		_buffer.append(name).append('=').append(value);
		_empty = false;
		return this;
	}

	@Override
	public String toString() {
		// The closing bracket is added on each call, so more pairs may be appended afterwards.
		return _buffer.toString() + "]";
	}
}
