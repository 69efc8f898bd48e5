/*
 * Holds a thing shape's metadata in five collections, each created empty, so the getters return
 * null only after a setter was given null. Each setter replaces a whole collection instead of
 * merging into it, so code that still holds the earlier one no longer sees this shape's changes.
 * getServiceDefinition looks a service up by name in the service collection.
 */
package com.brilabex.metadata;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.metadata.collections.DataShapeDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;

/**
 * The data shapes, properties, services and events of a thing.
 */
public class ThingShapeDefinitionBase {

	private DataShapeDefinitionCollection _dataShapeDefinitions = new DataShapeDefinitionCollection();
	private PropertyDefinitionCollection _propertyDefinitions = new PropertyDefinitionCollection();
	private ServiceDefinitionCollection _serviceDefinitions = new ServiceDefinitionCollection();
	private NamedValueCollection _serviceMappings = new NamedValueCollection();
	private NamedValueCollection _eventDefinitions = new NamedValueCollection();

	public DataShapeDefinitionCollection getDataShapeDefinitions() {
		return _dataShapeDefinitions;
	}

	public void setDataShapeDefinitions(DataShapeDefinitionCollection dataShapeDefinitions) {
		// The collection is stored as given, not copied, so changes made through either reference
		// show up in both.
		_dataShapeDefinitions = dataShapeDefinitions;
	}

	public PropertyDefinitionCollection getPropertyDefinitions() {
		return _propertyDefinitions;
	}

	public void setPropertyDefinitions(PropertyDefinitionCollection propertyDefinitions) {
		_propertyDefinitions = propertyDefinitions;
	}

	public ServiceDefinitionCollection getServiceDefinitions() {
		return _serviceDefinitions;
	}

	public void setServiceDefinitions(ServiceDefinitionCollection serviceDefinitions) {
		_serviceDefinitions = serviceDefinitions;
	}

	public NamedValueCollection getServiceMappings() {
		return _serviceMappings;
	}

	public void setServiceMappings(NamedValueCollection serviceMappings) {
		_serviceMappings = serviceMappings;
	}

	public NamedValueCollection getEventDefinitions() {
		return _eventDefinitions;
	}

	public void setEventDefinitions(NamedValueCollection eventDefinitions) {
		_eventDefinitions = eventDefinitions;
	}

	/**
	 * The service of that name, or null.
	 */
	public ServiceDefinition getServiceDefinition(String name) {
		// Throws NullPointerException if setServiceDefinitions was given null.
		return _serviceDefinitions.get(name);
	}
}
