package com.brilabex.communications.client.things;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.processors.ReflectionProcessor;
import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinitionBase;
import com.brilabex.metadata.annotations.MetadataAnnotationParser;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thing that this program hosts: the server calls its services through the client it is bound
 * to. A subclass marks its service methods with the service annotations and calls
 * {@link #initializeFromAnnotations()} in its constructor.
 */
public class VirtualThing {

	/**
	 * Null when the thing is built without a name, until setName() is called.
	 */
	private String _name;
	private String _description;
	private String _identifier;
	private ConnectedThingClient _client;

	/**
	 * The data shapes, properties and services of the thing.
	 */
	private final ThingShapeDefinitionBase _thingShape = new ThingShapeDefinitionBase();

	/**
	 * The processor of each service, by service name.
	 */
	protected Map<String, ReflectionProcessor> _serviceProcessors = new ConcurrentHashMap<String, ReflectionProcessor>();

	public VirtualThing() {
	}

	/**
	 * Leaves name, description and identifier null.
	 */
	public VirtualThing(ConnectedThingClient client) {
		_client = client;
	}

	public VirtualThing(String name, String description) {
		this(name, description, null, null);
	}

	public VirtualThing(String name, String description, ConnectedThingClient client) {
		this(name, description, null, client);
	}

	public VirtualThing(String name, String description, String identifier) {
		this(name, description, identifier, null);
	}

	public VirtualThing(String name, String description, String identifier, ConnectedThingClient client) {
		_name = name;
		_description = description;
		_identifier = identifier;
		_client = client;
	}

	/**
	 * The name the server calls the thing by.
	 */
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getDescription() {
		return _description;
	}

	public String getIdentifier() {
		return _identifier;
	}

	public ConnectedThingClient getClient() {
		return _client;
	}

	public void setClient(ConnectedThingClient client) {
		_client = client;
	}

	/**
	 * A thing takes service calls from its creation on.
	 */
	public boolean isEnabled() {
		return true;
	}

	public ThingShapeDefinitionBase getThingShape() {
		return _thingShape;
	}

	/**
	 * The processor of the service, or null.
	 */
	public ReflectionProcessor getServiceProcessor(String serviceName) {
		// ConcurrentHashMap takes no null key, so a null service name throws NullPointerException.
		return _serviceProcessors.get(serviceName);
	}

	/**
	 * Runs a service of the thing for the server.
	 *
	 * @return the result table.
	 * @throws InvalidRequestException with STATUS_NOT_FOUND for a service the thing does not have,
	 *         or the status that the service refused the request with.
	 */
	public InfoTable invokeService(String serviceName, ValueCollection parameters) throws Exception {
		ServiceDefinition serviceDefinition = getThingShape().getServiceDefinition(serviceName);
		// Only services in the thing shape are run; a processor with no definition here is never
		// reached.
		if (serviceDefinition == null) {
			throw new InvalidRequestException("Service [" + serviceName + "] Does Not Exist On Thing [" + getName() + "]", StatusCode.STATUS_NOT_FOUND);
		}
		if (parameters == null) {
			// Processors and processServiceRequest always get a collection, never null.
			parameters = new ValueCollection();
		}
		ReflectionProcessor serviceProcessor = getServiceProcessor(serviceName);
		// A processor registered under the name takes precedence over processServiceRequest.
		if (serviceProcessor != null) {
			return serviceProcessor.processService(this, parameters);
		}
		return processServiceRequest(serviceDefinition, parameters);
	}

	/**
	 * Runs a service that no method implements. A subclass that defines such services overrides
	 * this; here it answers STATUS_NOT_IMPLEMENTED.
	 */
	public InfoTable processServiceRequest(ServiceDefinition serviceDefinition, ValueCollection parameters) throws Exception {
		throw new InvalidRequestException("Service [" + serviceDefinition.getName() + "] Is Not Implemented On Thing [" + getName() + "]", StatusCode.STATUS_NOT_IMPLEMENTED);
	}

	/**
	 * Adds the data shapes, services and properties that the annotations of this object's class
	 * define.
	 *
	 * @throws Exception if an annotation is invalid or a service has no method.
	 */
	public void initializeFromAnnotations() throws Exception {
		// Parsed from the runtime class, so the annotations of the subclass are what count.
		ThingShapeDefinitionBase thingShape = MetadataAnnotationParser.createInternalShape(getClass(), true);
		createDatashapesFromThingShape(thingShape);
		// A null shape name makes these services run on the thing itself.
		createServiceProcessorsFromThingShape(thingShape, getClass(), null);
		createPropertiesFromThingShape(thingShape);
	}

	/**
	 * Adds a processor for each service of the shape, run by the shape instance of that name (null
	 * for the thing itself), and adds the services to the thing.
	 */
	protected void createServiceProcessorsFromThingShape(ThingShapeDefinitionBase thingShapeDefinition, Class<?> clazz, String shapeName) throws Exception {
		for (ServiceDefinition serviceDefinition : thingShapeDefinition.getServiceDefinitions().values()) {
			// Throws when the class has no method for the service. The services after it are then
			// not added, while those before stay.
			ReflectionProcessor serviceProcessor = ReflectionProcessor.getInstance(clazz, serviceDefinition, shapeName);
			serviceProcessor.setEdgeShapeName(shapeName);
			// A later service of the same name replaces the earlier one in both maps.
			_serviceProcessors.put(serviceDefinition.getName(), serviceProcessor);
			getThingShape().getServiceDefinitions().put(serviceDefinition.getName(), serviceDefinition);
		}
	}

	protected void createDatashapesFromThingShape(ThingShapeDefinitionBase thingShapeDefinition) {
		// putAll replaces any data shape of the same name already on the thing.
		getThingShape().getDataShapeDefinitions().putAll(thingShapeDefinition.getDataShapeDefinitions());
	}

	protected void createPropertiesFromThingShape(ThingShapeDefinitionBase thingShapeDefinition) throws Exception {
		getThingShape().getPropertyDefinitions().putAll(thingShapeDefinition.getPropertyDefinitions());
	}

	/**
	 * Called when the server asks the thing to synchronize its state.
	 */
	public void synchronizeState() {
	}

	/**
	 * Called after the thing is bound to a client.
	 */
	public void afterBinding() {
	}

	/**
	 * Called after the thing is unbound from its client.
	 */
	public void afterUnbinding() {
	}

	/**
	 * Called after the server enables the thing.
	 */
	public void afterEnable() {
	}

	/**
	 * Called after the server disables the thing.
	 */
	public void afterDisable() {
	}

	/**
	 * Called to scan the thing's values; a subclass reads and sends them here.
	 */
	public void processScanRequest() throws Exception {
	}

	/**
	 * Called when the client the thing is bound to shuts down.
	 */
	public void shutdown() {
	}
}
