/*
 * Holds a service's name, its parameter fields and the field that describes its result; the
 * parameter collection is created once and changed in place, while the result field is replaced
 * through its setter.
 */
package com.brilabex.metadata;

import com.brilabex.metadata.collections.FieldDefinitionCollection;

/**
 * A service of a thing: its parameters and its result.
 */
public class ServiceDefinition {

	private String _name;
	private final FieldDefinitionCollection _parameters = new FieldDefinitionCollection();
	private FieldDefinition _resultType;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public FieldDefinitionCollection getParameters() {
		return _parameters;
	}

	public FieldDefinition getResultType() {
		return _resultType;
	}

	public void setResultType(FieldDefinition resultType) {
		_resultType = resultType;
	}
}
