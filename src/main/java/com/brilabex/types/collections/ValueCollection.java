package com.brilabex.types.collections;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values, such as one row of an InfoTable or the parameters of a service.
 */
public class ValueCollection extends HashMap<String, IPrimitiveType> {

	private static final long serialVersionUID = 1L;

	/**
	 * The plain Java value under the name, or null when there is none.
	 */
	public Object getValue(String name) {
		// Gives null both for a missing name and for a stored null.
		IPrimitiveType value = get(name);
		return value == null ? null : value.getValue();
	}

	public IPrimitiveType getPrimitive(String name) {
		return get(name);
	}

	public String getStringValue(String name) {
		IPrimitiveType value = get(name);
		return value == null ? null : value.getStringValue();
	}

	public void setValue(String name, IPrimitiveType value) {
		put(name, value);
	}

	/**
	 * A one-row table with a field for each value, typed by the value's base type.
	 */
	public InfoTable toInfoTable() {
		InfoTable table = new InfoTable();
		for (Map.Entry<String, IPrimitiveType> entry : entrySet()) {
			// A null value has no base type and gets no field, but it stays in the row.
			if (entry.getValue() != null) {
				table.addField(new FieldDefinition(entry.getKey(), entry.getValue().getBaseType()));
			}
		}
		// The row is this map itself, not a copy, so later changes show in the table.
		table.addRow(this);
		return table;
	}
}
