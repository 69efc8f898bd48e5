/*
 * Maps data shape names to their definitions and keeps them in the order they were added.
 */
package com.brilabex.metadata.collections;

import com.brilabex.metadata.DataShapeDefinition;

import java.util.LinkedHashMap;

public class DataShapeDefinitionCollection extends LinkedHashMap<String, DataShapeDefinition> {

	private static final long serialVersionUID = 1L;
}
