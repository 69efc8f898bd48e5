/*
 * Maps property names to their definitions and keeps the order they were added.
 */
package com.brilabex.metadata.collections;

import com.brilabex.metadata.PropertyDefinition;

import java.util.LinkedHashMap;

public class PropertyDefinitionCollection extends LinkedHashMap<String, PropertyDefinition> {

	private static final long serialVersionUID = 1L;
}
