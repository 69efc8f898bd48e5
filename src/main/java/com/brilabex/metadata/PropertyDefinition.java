package com.brilabex.metadata;

/**
 * A property of a thing shape.
 */
public class PropertyDefinition {

	/**
	 * Null until set.
	 */
	private String _name;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}
}
