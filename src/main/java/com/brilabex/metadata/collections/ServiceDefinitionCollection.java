/*
 * Maps service names to their definitions and keeps the order they were added.
 */
package com.brilabex.metadata.collections;

import com.brilabex.metadata.ServiceDefinition;

import java.util.LinkedHashMap;

public class ServiceDefinitionCollection extends LinkedHashMap<String, ServiceDefinition> {

	private static final long serialVersionUID = 1L;
}
