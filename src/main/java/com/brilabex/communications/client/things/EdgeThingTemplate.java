package com.brilabex.communications.client.things;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.processors.ReflectionProcessor;
import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.ConnectedThingClientChangeEvent;
import com.brilabex.communications.client.ConnectedThingClientChangeListener;
import com.brilabex.communications.client.things.exceptions.ConfigurationPersistenceException;
import com.brilabex.communications.client.things.exceptions.InvalidAnnotationArgumentException;
import com.brilabex.communications.client.things.exceptions.InvalidThingShapeException;
import com.brilabex.communications.client.things.exceptions.PropertyCreationException;
import com.brilabex.communications.client.things.exceptions.ServiceCreationException;
import com.brilabex.communications.client.things.exceptions.ThingShapeCreationException;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinitionBase;
import com.brilabex.metadata.annotations.MetadataAnnotationParser;
import com.brilabex.metadata.annotations.BrilabexEdgeThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexEdgeThingShapeDefinitions;
import com.brilabex.metadata.collections.DataShapeDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdgeThingTemplate
  extends VirtualThing
  implements ConnectedThingClientChangeListener
{
  private static final Logger LOG = LoggerFactory.getLogger(EdgeThingTemplate.class);

  /**
   * The configuration file directory containing the server provided configuration and the last provided local configuration if provided from the UI. 
   */
  public static final String COM_BRILABEX_EDGE_THINGSHAPES_CONFIG_LOCATION =  "com.brilabex.edge.thingshapes.configLocation";
  /**
   * The default configuration file location.
   */
  public static final String DEFAULT_CONFIG_LOCATION = "conf";
  
  /**
   * The default package for thing shape classes given without a package.
   */
  public static final String DEFAULT_THINGSHAPE_PACKAGE = "com.brilabex.shapes";
  
  /**
   * The default name space delimiter, when implemented shapes are using the namespace notation.
   */
  public static final String NAMESPACE_DELIMITER = "_";  
  
  /**
   * The shapeInstances map containing all thingshapes that are included in this template.
   */
  private final Map<String, EdgeThingShape> shapeInstances = new HashMap<String, EdgeThingShape>();
  /**
   * The dynamicShapeMetadata list containing the shapes passed to the constructor and all shapes added by defineThingShape.
   */
  private List<BrilabexEdgeThingShapeDefinition> dynamicShapeMetadata = new ArrayList<>();

    /**
     * Constructor to build an EdgeThingTemplate using annotations.
     *
     * @param name - a string for the name of the thing instance.
     * @param description - the description of the thing
     * @param client - a connectedthingclient object
     * @param shapes - a list of BrilabexEdgeThingShapeDefinitions
     * @throws InvalidAnnotationArgumentException - will be thrown if one of the @BrilabexEdgeThingShapeDefinition classes cannot be found
     * or is invalid.
     */
  public EdgeThingTemplate(String name, String description, ConnectedThingClient client, BrilabexEdgeThingShapeDefinition[] shapes)
    throws InvalidAnnotationArgumentException
  {
    super(name, description, client);
    try
    {
      initializeFromAnnotations();
    }
    catch (Exception e)
    {
      // Any failure while reading annotations, including shape creation, surfaces as
      // InvalidAnnotationArgumentException.
      throw new InvalidAnnotationArgumentException(e);
    }

    // Setup the metadata in the case shapes are being added by the constructor.
    if (shapes != null )
    {
      // The list passed in replaces whatever initializeFromAnnotations has already appended, so
      // namespace lookups for annotation shapes fall back to the class annotation itself.
      this.dynamicShapeMetadata = new ArrayList<BrilabexEdgeThingShapeDefinition>(Arrays.asList(shapes));       
    }
    // Look for any code defined shapes and add the services, properties, etc, defined in the thing shape.
    for (BrilabexEdgeThingShapeDefinition shape : new ArrayList<BrilabexEdgeThingShapeDefinition>(this.dynamicShapeMetadata) )
    {
      
      // Get the ID for the shape
      String id = shape.className();
      // An empty annotation name means the shape is stored and looked up under its class name.
      if (!shape.name().equals(""))
      {
        id = shape.name();
      }
      
      // Add the shape to this template.
      try
      {
        defineThingShape(shape.className(), id);
      }
      catch (Throwable e)
      {
        // A shape that fails here is only logged, so construction still completes with the
        // remaining shapes.
        LOG.error("Failed to instantiate ThingShape " + shape.className(),e);
      }
      
    }

    // Registration happens after all shapes exist, so client events always reach a fully built
    // shape map.
    registerForClientNotifications(client);
  }

  /**
   * Constructor to build an EdgeThingTemplate using annotations.
   * @param name - the instance name of the ThingTemplate
   * @param shapes - array of @BrilabexEdgeThingShapeDefinition annotations indicating the classes to add to the template.
   * @throws InvalidAnnotationArgumentException - this exception will be generated if one of the @BrilabexEdgeThingShapeDefinition classes cannot be found
   * or is invalid.
   */
  public EdgeThingTemplate(String name, BrilabexEdgeThingShapeDefinition[] shapes) throws InvalidAnnotationArgumentException
  {
    // With a null client no change listener is registered; setClient can register one later.
    this(name, null, null, shapes);
  }

  /**
   * Default constructor. The name and description of the EdgeThing can with fields or annotations.
   * @throws InvalidAnnotationArgumentException - this exception will be generated if one of the @BrilabexEdgeThingShapeDefinition classes cannot be found
   * or is invalid.
   */
  public EdgeThingTemplate() throws InvalidAnnotationArgumentException
  {
    try
    {
      initializeFromAnnotations();
    }
    catch (Exception e)
    {
      throw new InvalidAnnotationArgumentException(e);
    }
  }
  
  /**
   * Constructor to build an EdgeThingTemplate using annotations.
   * @param client - a ConnectedThingClient
   * @throws InvalidAnnotationArgumentException - this exception will be generated if one of the @BrilabexEdgeThingShapeDefinition classes cannot be found
   * or is invalid.
   */
  public EdgeThingTemplate(ConnectedThingClient client) throws InvalidAnnotationArgumentException
  {
    super(client);
    try
    {
      initializeFromAnnotations();
      registerForClientNotifications(client);
    }
    catch (Exception e)
    {
      throw new InvalidAnnotationArgumentException(e);
    }
  }
  
  /**
   * Main constructor. EdgeThings must have a name.
   *
   * @param name - the name of the thing
   * @param description - the description of the thing
   * @throws InvalidAnnotationArgumentException - this exception will be generated if one of the @BrilabexEdgeThingShapeDefinition classes cannot be found
   * or is invalid.
   */
  public EdgeThingTemplate(String name, String description) throws InvalidAnnotationArgumentException
  {
    super(name, description);
    try
    {
      initializeFromAnnotations();
    }
    catch (Exception e)
    {
      throw new InvalidAnnotationArgumentException(e);
    }
  }

  /**
   * Constructor to pass in the name, description and identifier of the EdgeThingTemplate, overriding the annotation defined values.
   * 
   * @param name the name of the EdgeThingTemplate instance.
   * @param description the description of the EdgeThingTemplate instance.
   * @param identifier the identifier of the EdgeThingTemplate instance.
   * @throws InvalidAnnotationArgumentException - this exception will be generated if one of the @BrilabexEdgeThingShapeDefinition classes cannot be found
   * or is invalid.
   */
  public EdgeThingTemplate(String name, String description, String identifier) throws InvalidAnnotationArgumentException
  {
    super(name, description, identifier);
    try
    {
      initializeFromAnnotations();
    }
    catch (Exception e)
    {
      throw new InvalidAnnotationArgumentException(e);
    }
  }

  /**
   * Constructor to pass in the name, description and client of the EdgeThingTemplate, overriding the annotation defined values.
   * 
   * @param name the name of the EdgeThingTemplate instance.
   * @param description the description of the EdgeThingTemplate instance.
   * @param client the ConnectedThingClient object.
   * @throws InvalidAnnotationArgumentException - this exception will be generated if one of the @BrilabexEdgeThingShapeDefinition classes cannot be found
   * or is invalid.
   */
  public EdgeThingTemplate(String name, String description, ConnectedThingClient client) throws InvalidAnnotationArgumentException
  {
    super(name, description, client);
    try
    {
      initializeFromAnnotations();
      registerForClientNotifications(client);
    }
    catch (Exception e)
    {
      throw new InvalidAnnotationArgumentException(e);
    }
  }

  /**
   * Constructor to pass in the name, description, client and identifier of the EdgeThingTemplate, overriding the annotation defined values.
   * 
   * @param name the name of the EdgeThingTemplate instance.
   * @param description the description of the EdgeThingTemplate instance.
   * @param identifier the identifier of the EdgeThingTemplate instance.
   * @param client the ConnectedThingClient object.
   * @throws InvalidAnnotationArgumentException - this exception will be generated if one of the @BrilabexEdgeThingShapeDefinition classes cannot be found
   * or is invalid.
   */
  public EdgeThingTemplate(String name, String description, String identifier, ConnectedThingClient client) throws InvalidAnnotationArgumentException
  {
    super(name, description, identifier, client);
    try
    {
      initializeFromAnnotations();
      registerForClientNotifications(client);
    }
    catch (Exception e)
    {
      throw new InvalidAnnotationArgumentException(e);
    }
  }
  
  /**
   * Setter to define the ConnectedThingClient object. This also sets the EdgeTemplate as a change listener on the
   * ConnectedThingClient. 
   * @param client - the ConnectedThingClient object.
   */
  @Override
  public void setClient(ConnectedThingClient client)
  {
    super.setClient(client);
    registerForClientNotifications(client);
  }
  
  /**
   * Helper method to instantiate the EdgeThingShape class and add it to the Shape Instances map.
   * @param thingShapeClass - A class that extends EdgeThingShape.
   * @param identifier - the name the shape instance is stored under.
   * @return the created shape instance.
   * @throws InvalidThingShapeException if the class does not extend EdgeThingShape, already exists or cannot be created.
   */
  private EdgeThingShape createThingShapeInstance(Class<?> thingShapeClass, String identifier)
    throws InvalidThingShapeException
  {
    // An empty identifier falls back to the canonical class name, for example
    // "com.brilabex.shapes.MyShape".
    if ( identifier.equals(""))
    {
      identifier = thingShapeClass.getCanonicalName();
    }
    LOG.debug("Creating thingshape instance: " + thingShapeClass.getCanonicalName());
    
    // The lookup key is the identifier, the key the instance is stored under below.
    if (!this.shapeInstances.keySet().contains(identifier))
    {
      // Verify that the shape class extends EdgeThingShape.
      if (!EdgeThingShape.class.isAssignableFrom(thingShapeClass)) 
      {
        throw new InvalidThingShapeException("The ThingShape class " + thingShapeClass.getCanonicalName()
                                             + " must extend EdgeThingShape before it can be added to an EdgeThingTemplate.");
      }
      try
      {
        // Get the constructor to pass the required paramters
        Constructor constructor = thingShapeClass.getDeclaredConstructor(new Class<?>[] { EdgeThingTemplate.class, String.class, boolean.class} );
        // The boolean tells the shape whether its services and properties carry the namespace
        // prefix. It is computed from the annotations and dynamicShapeMetadata, so the metadata
        // entry must already exist.
        EdgeThingShape thingShapeInstance = (EdgeThingShape) constructor.newInstance(this, identifier, isUsingNamespace(identifier));
        String instanceName = thingShapeClass.getClass().getCanonicalName();
        if ( identifier != null )
        {
          instanceName = identifier;
        }
        
        this.shapeInstances.put(instanceName, thingShapeInstance);
        return thingShapeInstance;
      }
      catch (Exception e)
      {
        LOG.error("Edge Thing Shape " + thingShapeClass.getName() + " could not be created.", e);
      }
    }
    // This is reached both when the key is already present and when reflective creation failed.
    throw new InvalidThingShapeException("The ThingShape " + identifier
                                         + " already exists and cannot be added again or this service has not been declared as a function in your class instance.");

  }

  /**
   * Method to register the EdgeThingTemplate instance as a ConnectedThingClient listener.
   *  
   * @param client the ConnectedThingClient instance.
   */
  private void registerForClientNotifications(ConnectedThingClient client)
  {
    // A null client is ignored, which lets the no-client constructors share this path.
    if (client != null)
    {
      client.addChangeListener(this);
    }
  }
  
  // IThing interface    
  @Override
  public InfoTable invokeService(String serviceName, ValueCollection parameters) throws Exception
  {
    // A disabled thing rejects every service call with SERVICE_UNAVAILABLE before any lookup.
    if (!isEnabled()) {
      throw new InvalidRequestException("Thing [" + getName() + "] is not enabled",  RESTAPIConstants.StatusCode.STATUS_SERVICE_UNAVAILABLE);
    }

    ServiceDefinition serviceDefinition = getThingShape().getServiceDefinition(serviceName);

    // Only services registered on the template's own thing shape can be invoked. Shape services
    // are copied there in createServiceProcessorsFromThingShape.
    if (serviceDefinition == null) {
      throw new InvalidRequestException("Service [" + serviceName + "] Does Not Exist On Thing [" + getName() + "]",  RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
    }

    ReflectionProcessor serviceProcessor = getServiceProcessor(serviceName);

    if (serviceProcessor != null) {

      // A null parameter collection is replaced so that defaults can still be filled in.
      if (parameters == null) {
        parameters = new ValueCollection();
      }

      for (FieldDefinition parameter : serviceDefinition.getParameters().values()) {

        // If a default is defined, populate the parameter with the default value
        if (!parameters.containsKey(parameter.getName())) {

          IPrimitiveType defaultValue = parameter.getDefaultValue();

          if (defaultValue != null) {
            parameters.put(parameter.getName(), defaultValue);
          }
        }
      }
      String shapeName = serviceProcessor.getEdgeShapeName();
      // Services contributed by a shape run on that shape instance. Services without a matching
      // shape name run on the template itself.
      if ( shapeInstances.containsKey(shapeName))
      {
        Object instance = shapeInstances.get(shapeName);

        return serviceProcessor.processService(instance, parameters);
      }
      return serviceProcessor.processService(this, parameters); 
    }

    // Services with no reflection processor are handled by processServiceRequest.
    return processServiceRequest(serviceDefinition, parameters);
  }
 
  /**
   * This method is invoked when the server requests synchronization of the device state.
   */
  @Override
  @Deprecated
  public void synchronizeState()
  {
    // User defined trigger to synchronize state for the main template.
    onSynchronizeState();
    // Synchronizing state for each of the shapes.
    for (String shapeName : this.shapeInstances.keySet())
    {
      EdgeThingShape thingShape = shapeInstances.get(shapeName);
      thingShape.onSynchronizeState();
    }
  }
  
  /**
   * This is the callback method for the @see {@link #synchronizeState()} method. This method will be called for the main EdgeThingTemplate and each of the shapes.
   */
  public void onSynchronizeState()
  {
    // Intentional blank implementation
  }

  /**
   * This method is invoked after the device is bound with the server.
   */
  @Override
  @Deprecated
  public void afterBinding()
  {
    // User code that will be executed when the edge device is bound to the server.
    onAfterBinding();
    // Invoking the binding code for each of the shapes.
    for (String shapeName : this.shapeInstances.keySet())
    {
      EdgeThingShape thingShape = shapeInstances.get(shapeName);
      thingShape.onAfterBinding();
    }
  }
  
  public void onAfterBinding()
  {
   // This is intentionally blank.
  }
  
  /**
   * This method is invoked after the device is unbound with the server.
   */
  @Override
  @Deprecated
  public void afterUnbinding()
  {
    onAfterUnbinding();
    for (String shapeName : this.shapeInstances.keySet())
    {
      EdgeThingShape thingShape = shapeInstances.get(shapeName);
      thingShape.onAfterUnbinding();
    }
  }

  public void onAfterUnbinding()
  {
   // This is intentionally blank.
  }
  
  /**
   * This method is invoked after the device is Enabled with the server.
   */
  @Override
  @Deprecated
  public void afterEnable()
  {
    onAfterEnable();
    for (String shapeName : this.shapeInstances.keySet())
    {
      EdgeThingShape thingShape = shapeInstances.get(shapeName);
      thingShape.onAfterEnable();
    }
  }

  public void onAfterEnable()
  {
   // This is intentionally blank.
  }

  /**
   * This method is invoked after the device is Disabled with the server.
   */
  @Override
  @Deprecated
  public void afterDisable()
  {
    onAfterDisable();
    for (String shapeName : this.shapeInstances.keySet())
    {
      EdgeThingShape thingShape = shapeInstances.get(shapeName);
      thingShape.onAfterDisable();
    }
  }

  public void onAfterDisable()
  {
   // This is intentionally blank.
  }

  /**
   * This is the scan method. The developer should extend this method to process property scans.
   * 
   * @throws Exception if the scan processing fails.
   */
  @Override
  public void processScanRequest() throws Exception
  {
    // A simple call to runtime defined scan code.
    onProcessScanRequest();
  }
  
  /**
   * Subclasses that override this without calling super stop the scan from reaching the shapes.
   */
  public void onProcessScanRequest() throws Exception
  {
    // Invoking the scan code for each of the shapes.
    for (String shapeName : this.shapeInstances.keySet())
    {
      EdgeThingShape thingShape = shapeInstances.get(shapeName);
      thingShape.onProcessScanRequest();
    }
  }
  
  /**
   * Method called when the endpoint is initialized.
   */
  public void onEndpointConnected() {
    // Invoking the endpoint connected code for each of the shapes.
    for (String shapeName : this.shapeInstances.keySet())
    {
      EdgeThingShape thingShape = shapeInstances.get(shapeName);
      thingShape.onEndpointConnected();
    }
  }

  /**
   * Method called when the endpoint is disconnected.
   */
  public void onEndpointDisconnected() {
    // Invoking the endpoint disconnected code for each of the shapes.
    for (String shapeName : this.shapeInstances.keySet())
    {
      EdgeThingShape thingShape = shapeInstances.get(shapeName);
      thingShape.onEndpointDisconnected();
    }
  }

  /**
   * Method called when the client is initialized.
   */
  public void onClientStarted() {
    // Invoking the client start code for each of the shapes.
    for (String shapeName : this.shapeInstances.keySet())
    {
      EdgeThingShape thingShape = shapeInstances.get(shapeName);
      thingShape.onClientStarted();
    }
  }

  /**
   * Method called when the client is shutdown.
   */
  public void onClientShutdown() {
    // Invoking the client shutdown code for each of the shapes.
    for (String shapeName : this.shapeInstances.keySet())
    {
      EdgeThingShape thingShape = shapeInstances.get(shapeName);
      thingShape.onClientShutdown();
    }
  }  
  
  /**
   * Return a Map of the EdgeThingShape instances managed by this EdgeThingTemplate instance.
   */
  public Map<String, EdgeThingShape> getShapeInstances() {
    // This returns the live map, so changes made by callers affect every later lifecycle dispatch.
    return shapeInstances;
  }
  
  /**
   * Main client event listener.
   */
  @Override
  public void clientChangeEventReceived(ConnectedThingClientChangeEvent evt)
  {
    // Event names other than these four are ignored.
    switch(evt.getEventName())
    {
      case CLIENT_SHUTDOWN:
          onClientShutdown();
          break;
      case CLIENT_STARTED:
          onClientStarted();
          break;
      case ENDPOINT_OPENED:
          onEndpointConnected();
          break;
      case ENDPOINT_CLOSED:
          onEndpointDisconnected();
          break;
    }
  }
  
  /**
   * Provides to each shape locally defined, last known, or shape default configuration.
   * 
   * Attempts to load and then process the locally saved copy of the configuration first. 
   * If this configuration fails, the shape will be configured by it's locally defined initialConfiguration method. 
   */
  protected void provideInitialConfigurationToShapes() {
    // configureShape reads the map but does not modify it, so iterating the key set directly is
    // fine.
    for (String etsName : getShapeInstances().keySet()) {
      configureShape(etsName);
    }
  }
  
  protected void configureShape(String name) {
    // The name must be a key of the shape map; otherwise the next call fails on a null shape.
    EdgeThingShape ets = getShapeInstances().get(name);
    InfoTable localConfiguration;
    try {
      // Read the config from the file system.
      localConfiguration = ets.loadLocalConfiguration();
    }
    catch (ConfigurationPersistenceException | MalformedURLException e) {
      // If the configuration could not be locally loaded, use the initial configuration for this shape and attempt to save to the file system.
      localConfiguration = ets.initialConfiguration();

      // A failed save is only logged. The shape is still configured with its initial configuration
      // and retries loading next time.
      try {
        // Save the config to the file system.
       ets.saveLocalConfiguration(localConfiguration);
      }
      catch (ConfigurationPersistenceException e1)
      {
        LOG.warn("The configuration for " + name + " could not be saved locally. It will default to using its initial configuration.", e1);
      }
      
    }
    // onConfigure is called exactly once per configureShape, with either the loaded or the initial
    // configuration.
    ets.onConfigure(localConfiguration);
  }

  
  /**
   * Placeholder for providing server provided configuration to the thing shapes; currently does nothing.
   */
  protected void provideServerConfigurationToShapes() {
  }
  
  /**
   * Placeholder for saving locally provided shape configuration back to the BrilaBex server; currently does nothing.
   */
  public void installShapeConfigurationsOnServer() {
  }
  
  /**
   * Initialization method used to read annotation data and create services, properties, events, and shapes.
   * 
   * @throws Exception - throw's an exception if the initialization fails.
   */
  @Override
  public void initializeFromAnnotations() throws Exception
  {
    super.initializeFromAnnotations();

    // Look for any code defined shapes and add the services, properties, etc, defined in the thing shape.
    BrilabexEdgeThingShapeDefinitions implementedThingShapes = this.getClass().getAnnotation(BrilabexEdgeThingShapeDefinitions.class);
    LOG.debug("Compiling additional services, properties, events, etc from implemented thingshapes.");
    
    if ( implementedThingShapes != null)
    {
      for ( BrilabexEdgeThingShapeDefinition implementedThingShape : implementedThingShapes.shapes() )
      {
        String thingShapeName = implementedThingShape.className();
        LOG.debug("Processing implemented thingshape: " + thingShapeName);
        try
        {
          // The name may be empty; defineThingShape then uses the class name as the identifier,
          // and the metadata entry it records carries the annotation's namespace flag.
          this.defineThingShape(thingShapeName, implementedThingShape.name(), implementedThingShape.useNamespace());
        }
        catch (ServiceCreationException e)
        {
          // Failures from the String overload arrive wrapped as ThingShapeCreationException by the
          // Class overload with the boolean parameter.
          throw new Exception("Annotation Initialization failed. See cause." , e);
        }        
        catch (PropertyCreationException e)
        {
          throw new Exception("Annotation Initialization failed. See cause." , e);
        } 
        catch (ThingShapeCreationException e)
        {
          throw new Exception("Annotation Initialization failed. See cause." , e);
        }
      }  
    }
  }
  
  /**
   * Method to define a thing shape from a class. The class must extend EdgeThingShape.
   * 
   * @param className - The class containing the shape definition.
   * @param name - the name that will be used for the thing shape instance.
   * @throws ThingShapeCreationException if the shape could not be added.
   */
  public void defineThingShape(Class className, String name) throws Exception, ServiceCreationException, PropertyCreationException, ThingShapeCreationException
  {
    String id = className.getCanonicalName();
    
    // An empty name selects the canonical class name as the identifier. A null name throws.
    if (! name.equals("") )
    {
      id = name;
    }
    
    
    try
    {
      ThingShapeDefinitionBase thingShape;
      try
      {
        // The parsed definition is built before the instance, so an invalid shape class fails
        // without adding anything to the shape map.
        thingShape = MetadataAnnotationParser.createInternalShape(className, true);
      }
      catch (Exception e)
      {
        throw new ThingShapeCreationException("A ThingShape from class " + className.getCanonicalName() + " failed to be created.", e);
      }

      // The instance is registered before the services that are bound to it. invokeService looks
      // the instance up by this same id.
      createThingShapeInstance(className, id);
      
      // A namespace is used when any annotation or dynamic entry matching this id, by name or
      // class name, requests one.
      if ( isUsingNamespace(id) )
      {
        // Creating a namespace copy of the properties and services from the thingshape.
        thingShape = addNamespaceToShapeDefinition(id, thingShape);
      }
      
      // Data shapes, service processors and properties are created in this order. Each step sees
      // the namespaced names when a namespace is used.
      createDatashapesFromThingShape(thingShape);
      
      try
      {
        createServiceProcessorsFromThingShape(thingShape, className, id);
      }
      catch (Exception e)
      {
        throw new ServiceCreationException("Service from class " + className.getCanonicalName() + " failed to be created.", e);
      }

      try
      {
        createPropertiesFromThingShape(thingShape);
      }
      catch (Exception e)
      {
        throw new PropertyCreationException("A property from class " + className.getCanonicalName() + " failed to be created.", e);
      }
      
      // Configure the shape.
      configureShape(id);
    }
    catch (Throwable e)
    {
      // Every failure, including the specific ones above, reaches callers as
      // ThingShapeCreationException.
      throw new ThingShapeCreationException("Failed to add ThingShape " + id, e);
    }
    
  }
  
  /**
   * Method to define a thing shape from a class name. The class must extend EdgeThingShape.
   * The package name will default to com.brilabex.shapes if not declared in the class name parameter of this methods. 
   * 
   * (Convenience method not using namespace parameter.)
   * @param className - the name of the class containing the shape definition.
   * @param name - the name that will be used for the thing shape instance.
   */    
 
  public void defineThingShape(String className, String name) throws Exception, ServiceCreationException, ThingShapeCreationException, PropertyCreationException
  { 
    defineThingShape( className,  name,  false);
  }
  /**
   * Method to define a thing shape from a class name. The class must extend EdgeThingShape.
   * The package name will default to com.brilabex.shapes if not declared in the class name parameter of this methods. Using the useNamespace parameter, you can declare
   * whether the thing shape will use namespaces for the services and properties.
   * @param className - the name of the class containing the shape definition.
   * @param name - the name that will be used for the thing shape instance.
   * @param useNamespace - boolean value used to indicate that the shape's services and properties will use namespace name mangling or not.
   */
  public void defineThingShape(String className, String name, boolean useNamespace) throws Exception, ServiceCreationException, PropertyCreationException, ThingShapeCreationException
  {
    // A name without a dot gets the default package prepended, for example "MyShape" becomes
    // "com.brilabex.shapes.MyShape".
    if ( ! className.contains(".") )
    { 
      className = DEFAULT_THINGSHAPE_PACKAGE + "." + className;
      LOG.trace("Using default thingshape package for provided shape class name: " + className);
    }
    // A missing class raises ClassNotFoundException, which propagates as is.
    Class shapeClass = Class.forName(className);
    defineThingShape(shapeClass, name, useNamespace);

  }  
  
  /**
   * Method to define a thing shape from a class. The class must extend EdgeThingShape.
   * 
   * The useNamespace parameter can be used to declare the shape's services and properties to be <shapename>_<propertyname> or <shapenamme>_<servicename>
   * @param className - The class containing the shape definition.
   * @param name - the name that will be used for the thing shape instance.
   * @param useNamespace - boolean value used to indicate that the shape's services and properties will use namespace name mangling or not.
   * @throws ThingShapeCreationException if the shape could not be added.
   */
  public void defineThingShape(Class className, String name, boolean useNamespace) throws ServiceCreationException, ThingShapeCreationException, PropertyCreationException  {
    // The metadata entry is recorded before the shape is built, because createThingShapeInstance
    // and isUsingNamespace look up the namespace flag in dynamicShapeMetadata. The entry stays
    // even if creation fails.
    EdgeShapeDefinition shape = new EdgeShapeDefinition(className, name, useNamespace);
    dynamicShapeMetadata.add(shape);
    try
    {
      defineThingShape(className, name);
    }
    catch (Exception e)
    {
      throw new ThingShapeCreationException("An error occured while creating this ThingShape." , e);
    }
  }
  /**
   * Creates a copy of the shape definition whose data shape, property and service names are prefixed with the shape name.
   * 
   * @param shapeName - the name space which will be used for the shape instance.
   * @param thingShape - the shape definition to copy.
   * @return the namespaced shape definition.
   */
 
  private ThingShapeDefinitionBase addNamespaceToShapeDefinition(String shapeName, ThingShapeDefinitionBase thingShape)
  {
    // Creating a namespace copy of the properties and services from the thingshape.
    
    ThingShapeDefinitionBase nsThingShape = new ThingShapeDefinitionBase();
    // The data shape, service and property collections are fresh. Service mappings and events are
    // shared with the source shape and are not prefixed.
    nsThingShape.setDataShapeDefinitions(new DataShapeDefinitionCollection());
    nsThingShape.setServiceDefinitions(new ServiceDefinitionCollection());
    nsThingShape.setPropertyDefinitions(new PropertyDefinitionCollection());    
    nsThingShape.setServiceMappings(thingShape.getServiceMappings());
    nsThingShape.setEventDefinitions(thingShape.getEventDefinitions());
    
    for ( String shapeDefName : thingShape.getDataShapeDefinitions().keySet() )
    {
      DataShapeDefinition shapeDef = thingShape.getDataShapeDefinitions().get(shapeDefName);
      // The name becomes the shape name, then "_", then the original name, for example "Motor" and
      // "Speed" give "Motor_Speed".
      String nsShapeName = shapeName + NAMESPACE_DELIMITER +  shapeDef.getName();
      // setName changes the original definition object, so the source shape also sees the prefixed
      // name.
      shapeDef.setName(nsShapeName);
      nsThingShape.getDataShapeDefinitions().put(nsShapeName, shapeDef);
    }
    
    // Create a namespace version of the property definitions.
    for ( String propDefName : thingShape.getPropertyDefinitions().keySet() )
    {
      PropertyDefinition propDef = thingShape.getPropertyDefinitions().get(propDefName);
      String nsPropName = shapeName + NAMESPACE_DELIMITER +  propDef.getName();
      propDef.setName(nsPropName);
      nsThingShape.getPropertyDefinitions().put(nsPropName, propDef);
    }
    
    //  Create a namespace version of the service definitions.
    for ( String serviceDefName : thingShape.getServiceDefinitions().keySet() )
    {
      ServiceDefinition serviceDef = thingShape.getServiceDefinitions().get(serviceDefName);
      String nsServiceName = shapeName + NAMESPACE_DELIMITER +  serviceDef.getName();
      serviceDef.setName(nsServiceName);
      nsThingShape.getServiceDefinitions().put(nsServiceName, serviceDef);
    }  
    return nsThingShape;
  }


  private boolean isUsingNamespace(String shapeName)
  {
    // Check for annotated thingshapes for namespaces.
    BrilabexEdgeThingShapeDefinitions implementedThingShapes = this.getClass().getAnnotation(BrilabexEdgeThingShapeDefinitions.class);
    LOG.trace("Checking for namespace support in shape " + shapeName + ".");

    if ( implementedThingShapes != null)
    {
      for ( BrilabexEdgeThingShapeDefinition implementedThingShape : implementedThingShapes.shapes() )
      {
        // An entry matches by its instance name or its class name. The first matching entry that
        // sets useNamespace decides, and the class annotations are checked before the dynamic
        // entries.
        if ( ( implementedThingShape.name().equals(shapeName) ||  implementedThingShape.className().equals(shapeName) )
            && implementedThingShape.useNamespace() )
        {
          return true;
        }
      }  
    }
      
    // Verifying shape namespace in dynamic shape metadata
    if ( this.dynamicShapeMetadata != null)
    {
      // Both sources are scanned independently, so the flag only needs to be set in either one.
      for ( BrilabexEdgeThingShapeDefinition implementedThingShape : this.dynamicShapeMetadata )
      {
        if ( ( implementedThingShape.name().equals(shapeName) ||  implementedThingShape.className().equals(shapeName) )
            && implementedThingShape.useNamespace() )
        {
          return true;
        }
      }  
    }
    return false;
  }

  @Override
  protected void createServiceProcessorsFromThingShape(ThingShapeDefinitionBase thingShapeDefinition, Class<?> clazz, String shapeName) throws Exception
  {
    for (ServiceDefinition serviceDefinition : thingShapeDefinition.getServiceDefinitions().values()) 
    {
      // Service names must be unique across the template and all its shapes. Namespacing is how
      // two shapes can share a method name.
      if (_serviceProcessors.containsKey(serviceDefinition.getName())) 
      {
        throw new InvalidRequestException("Service already defined: " + serviceDefinition.getName(), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
      }
      
      ReflectionProcessor serviceProcessor;
      
      // Namespaced processors receive the shape name so they can map the prefixed service back to
      // the unprefixed method.
      if ( isUsingNamespace(shapeName))
      {
        serviceProcessor = ReflectionProcessor.getInstance(clazz, serviceDefinition, shapeName);
      }
      else
      {
        serviceProcessor = ReflectionProcessor.getInstance(clazz, serviceDefinition);
      }

      // The edge shape name is what invokeService uses to choose the shape instance that runs the
      // service.
      serviceProcessor.setEdgeShapeName(shapeName);
      _serviceProcessors.put(serviceDefinition.getName(), serviceProcessor);

      // An existing definition with the same name is kept unchanged. Only new service names are
      // added to the template's thing shape.
      if (!getThingShape().getServiceDefinitions().containsKey(serviceDefinition.getName())) 
      {
        getThingShape().getServiceDefinitions().put(serviceDefinition.getName(), serviceDefinition);
      }   
    }
  }  
}
