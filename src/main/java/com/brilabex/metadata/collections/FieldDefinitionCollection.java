/*
 * Keeps field definitions by name and returns them as new lists, either in the order they were
 * added or sorted by ordinal.
 */
package com.brilabex.metadata.collections;

import com.brilabex.metadata.FieldDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Field definitions by name, in the order they were added.
 */
public class FieldDefinitionCollection extends LinkedHashMap<String, FieldDefinition> {

	private static final long serialVersionUID = 1L;

	/**
	 * This is a fresh list, so sorting or editing it leaves the map unchanged.
	 */
	public List<FieldDefinition> getOrderedFields() {
		return new ArrayList<FieldDefinition>(values());
	}

	public List<FieldDefinition> getOrderedFieldsByOrdinal() {
		List<FieldDefinition> fields = getOrderedFields();
		// List.sort is stable, so fields with equal ordinals keep the order they were added in.
		fields.sort(new Comparator<FieldDefinition>() {
			@Override
			public int compare(FieldDefinition a, FieldDefinition b) {
				return Integer.compare(a.getOrdinal(), b.getOrdinal());
			}
		});
		return fields;
	}
}
