package com.brilabex.metadata;

import com.brilabex.metadata.collections.FieldDefinitionCollection;

/**
 * The fields of a table or a value collection.
 */
public class DataShapeDefinition {

	private String _name;
	private final FieldDefinitionCollection _fields = new FieldDefinitionCollection();

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	/**
	 * Adds the field after the others; its ordinal becomes its position, counted from 1.
	 */
	public void addFieldDefinition(FieldDefinition field) {
		// The first field added gets 1 and the third gets 3.
		field.setOrdinal(_fields.size() + 1);
		_fields.put(field.getName(), field);
	}

	public FieldDefinitionCollection getFields() {
		return _fields;
	}

	/**
	 * The field of that name, or null.
	 */
	public FieldDefinition getFieldDefinition(String name) {
		return _fields.get(name);
	}
}
