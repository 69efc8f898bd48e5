package com.brilabex.communications.client;

import com.brilabex.common.RESTAPIConstants.Characteristic;
import com.brilabex.common.RESTAPIConstants.Method;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.common.utils.VersionInfo;
import com.brilabex.communications.client.connection.IClientConnectionFactory;
import com.brilabex.communications.client.connection.netty.NettyClientConnectionFactory;
import com.brilabex.communications.client.endpoints.ClientCommunicationEndpoint;
import com.brilabex.communications.client.endpoints.DispatchingClientEndpoint;
import com.brilabex.communications.client.processor.ClientMessageProcessor;
import com.brilabex.communications.common.endpoints.monitor.ConnectivityMonitorTask;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.RequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.properties.collections.PendingPropertyUpdatesByProperty;
import com.brilabex.types.properties.collections.PendingPropertyUpdatesByThing;
import com.brilabex.types.properties.collections.PropertyValueList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the base operations and lifecycle of a Client instance
 *
 */
public abstract class BaseClient {

    /**
     * Name of the GetNamedPropertyValues service
     */
    public static final String GET_NAMED_PROPERTIES_SERVICE = "GetNamedPropertyValues";

    /**
     * Internal logging instance for the class
     */
    private static final Logger LOG = LoggerFactory.getLogger(BaseClient.class);

    /**
     * Factory that is used to construct new ClientConnection instances
     */
    protected IClientConnectionFactory _customConnectionFactory = null;

    /**
     * Client Message Processor that handles incoming requests and responses
     */
    private ClientMessageProcessor _processor;

    /**
     * Monitor that ensures the client eventually reconnects if connection is lost.
     */
    private ExecutorService _endpointMonitorService = null;

    /**
     * Communication endpoint for the client
     */
    private ClientCommunicationEndpoint _endpoint;

    /**
     * Defines the state of the Client
     */
    private boolean _shutdown = false;

    /**
     * Configuration for the client
     */
    private ClientConfigurator _config = null;

    /**
     * Name of the gateway
     */
    private String _gatewayName = "";

    /**
     * Type of gateway
     */
    private String _gatewayType = "";

    /**
     * Default timeout in milliseconds to use on requests
     */
    private int _defaultRequestTimeout = 60000;

    private ConnectivityMonitorTask monitorTask;

    /// <summary>
    /// Thread factory for monitor thread ID's
    /// </summary>
    private static AtomicInteger _threadFactoryID = new AtomicInteger();

    /**
     * Initializes the name/time/value/quality data shape
     */
    private static DataShapeDefinition _namedVTQDataShape = new DataShapeDefinition();

    static {
        // The field order and names here match the keys that writePropertyVTQ puts into each row:
        // name, time, value, quality.
        _namedVTQDataShape.addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
        _namedVTQDataShape.addFieldDefinition(new FieldDefinition("time", BaseTypes.DATETIME));
        _namedVTQDataShape.addFieldDefinition(new FieldDefinition("value", BaseTypes.VARIANT));
        _namedVTQDataShape.addFieldDefinition(new FieldDefinition("quality", BaseTypes.STRING));
    }

    /**
     * Implicit Ctor
     *
     * @param config Connection configuration that identifies how to connect to BrilaBex
     * @throws Exception
     */
    public BaseClient(ClientConfigurator config) throws Exception {
        this._config = config;

        this.initialize();
    }

    /**
     * Constructs a client with a custom connection factory
     *
     * @param config
     *            Connection configuration that identifies how to connect to BrilaBex
     * @param factory
     *            Connection Configuration that identifies the type of connection to be used when sending messages to
     *            BrilaBex
     *
     * @throws Exception
     */
    public BaseClient(ClientConfigurator config, IClientConnectionFactory factory) throws Exception {
        this._config = config;
        this._customConnectionFactory = factory;

        this.initialize();
    }

    /**
     * Gets the configured connection information
     *
     * @return Configured Client Connection Information
     */
    public ClientConfigurator getClientConfigurator() {
        return this._config;
    }

    /**
     * Gets the default request timeout used by the client.
     *
     * @return the value of the default request timeout
     */
    public int getDefaultRequestTimeout() {
        return this._defaultRequestTimeout;
    }

    /**
     * Sets the default request timeout used by the client.
     *
     * @param value Timeout is set to this value.
     */
    public void setDefaultRequestTimeout(int value) {
        // Zero and negative values are ignored, keeping the previous timeout.
        if (value > 0) {
            this._defaultRequestTimeout = value;
        }
    }

    /**
     * Initializes the class
     *
     * @throws Exception
     */
    protected void initialize() throws Exception {

        // X509 requirements are pushed only into a caller-supplied Netty factory. A factory built
        // by default is configured from the configurator in createDefaultClientConnectionFactory
        // instead.
        if (this._customConnectionFactory != null
            && this._customConnectionFactory instanceof NettyClientConnectionFactory) {
            if (this._config.hasX509Requirements()) {
                NettyClientConnectionFactory nettyFactory = (NettyClientConnectionFactory) this._customConnectionFactory;
                nettyFactory.setX509Requirements(this._config.getX509Requirements());
            }
        }

        // Create a connection endpoint
        this._endpoint = new DispatchingClientEndpoint(UniqueID.globalCounter(), this.getClientConfigurator());
        // The first call with no custom factory builds the default one and keeps it in
        // _customConnectionFactory. Later calls, including the one in start(), return the same
        // instance.
        this._endpoint.setClientConnectionFactory(this.getClientConnectionFactory());

        // cache the gateway name and type
        this._gatewayName = this.getClientConfigurator().getName();
        this._gatewayType = this.getClientConfigurator().getType();

        // Output the Client Version
        BaseClient.getVersion();

        // Configure a message processor that handles response and request messages
        this.initializeMessageProcessor();

        // set the name of the endpoint so it appears in logging
        this.getEndpoint().setName(this.getClientConfigurator().getName());

        // The monitor task is built once, against the endpoint as it is now. start() runs this
        // same task, so it keeps referring to this endpoint instance.
        this.monitorTask = new ConnectivityMonitorTask(this._endpoint, _config.getReconnectInterval());
        this.monitorTask.setDutyCycleParameters(_config.getDutyCyclePeriod(),
            _config.getDutyCycleConnectedPercentage());
        this.monitorTask.setPeriodicCertificateValidationParameters(_config.getPeriodicCertificateValidationEnabled(),
            _config.getPeriodicCertificateValidationInterval(), _config.ignoreSSLErrors());
    }

    /**
     * Initializes a message processor that is used to handle incoming requests and responses
     *
     */
    protected void initializeMessageProcessor() {
        this._processor = new ClientMessageProcessor(this.getClientConfigurator().getMinThreads(),
            this.getClientConfigurator().getMaxThreads(), this.getClientConfigurator().getThreadTimeout(),
            this.getClientConfigurator().getQueueSize());
        this._processor.registerRequestHandler(new DefaultRequestHandler());
        this._processor.registerResponseHandler(new DefaultResponseHandler());
        this._endpoint.setMessageProcessor(this._processor);
    }

    /**
     * Constructs a connection factory to be used to create endpoint connections. This should only be called if no
     * custom connection factory has been provided.
     *
     * @return new ClientConnectionFactory with configured values
     */
    private IClientConnectionFactory createDefaultClientConnectionFactory() {
        ClientConfigurator config = this.getClientConfigurator();
        return new NettyClientConnectionFactory.Builder()
            .setIdlePingRate(config.getIdlePingRate())
            .setConnectTimeout(config.getConnectTimeout())
            .setPingTimeout(config.getPingTimeout())
            .useHttpProxy(config.getProxyHost(), config.getProxyPort(), config.getProxyUser(),
                config.getProxyPassCallback())
            .requireIssuerCN(config.getIssuerCN())
            .requireIssuerO(config.getIssuerO())
            .requireIssuerOU(config.getIssuerOU())
            .requireSubjectCN(config.getSubjectCN())
            .requireSubjectO(config.getSubjectO())
            .requireSubjectOU(config.getSubjectOU())
            .compressionEnabled(config.isCompressionEnabled())
            .setAndroidKeyStoreFactory(config.getAndroidKeyStoreFactory())
            .setAndroidTrustStoreFactory(config.getAndroidTrustStoreFactory())
            .build();
    }

    /**
     * Accessor for a connection factory is used by the connection endpoint to create new connections to the remote
     * server
     *
     * @return ClientConnectionFactory for private use only
     */
    private synchronized IClientConnectionFactory getClientConnectionFactory() {
        if (this._customConnectionFactory != null) {
            return this._customConnectionFactory;
        }

        this._customConnectionFactory = createDefaultClientConnectionFactory();

        return this._customConnectionFactory;
    }

    /**
     * @return Indicates if the client is in shutdown mode
     */
    public boolean isShutdown() {
        return this._shutdown;
    }

    /**
     * @return Name of the gateway
     */
    public String getGatewayName() {
        return this._gatewayName;
    }

    /**
     * @return Type of gateway
     */
    public String getGatewayType() {
        return this._gatewayType;
    }

    /**
     * @return Indicates if gateway name and type were provided.
     */
    public boolean hasGateway() {
        // A gateway counts as present only when both name and type are non-empty.
        return StringUtilities.isNonEmpty(this._gatewayName) && StringUtilities.isNonEmpty(this._gatewayType);
    }

    /**
     * Exposes the endpoint reconnection manager
     *
     * @return the Endpoint Monitor
     */
    public ExecutorService getEndpointMonitor() {
        return this._endpointMonitorService;
    }

    /**
     * Gets the identifier of the current endpoint
     *
     * @return The integer identifier of the endpoint
     */
    public int getId() {
        return this._endpoint.getId();
    }

    /**
     * @return The managed client endpoint being used
     */
    public ClientCommunicationEndpoint getEndpoint() {
        return this._endpoint;
    }

    /**
     * Initiates connection with the remote server
     *
     * @throws Exception
     */
    public void connect() throws Exception {
        this._endpoint.connect();
    }

    /**
     * Disconnect from the remote server
     *
     * @throws Exception
     */
    public void disconnect() throws Exception {
        // Clearing the endpoint makes later request calls fail in checkConnection with "endpoint
        // is null", and makes isConnected return false. Methods that call _endpoint directly, such
        // as getId, connect and start, would hit a null reference after this.
        this._endpoint.close();
        this._endpoint = null;
    }

    /**
     * Force a connection when duty cycle is turned on.
     */
    private void forceConnect() {
        // Only acts when not already connected. Resetting the duty cycle lets the monitor
        // reconnect now instead of waiting for the next connected window, and the wait is bounded
        // by the configured connect timeout.
        if (!isConnected()) {
            LOG.debug("Duty cycle off. Force connecting to handle request.");
            this.monitorTask.resetDutyCycle();
            // The boolean result is ignored. If the wait runs out, the checkConnection call that
            // every request makes next throws ConnectionException.
            this.waitForConnection(this._config.getConnectTimeout());
        }
    }

    /**
     * @return the current sdk version string
     *
     * @throws IOException
     */
    public static String getVersion() throws IOException {
        String sdkVersion = VersionInfo.toString(false);

        LOG.info("Initializing Java SDK version " + sdkVersion + " using JVM version: "
            + System.getProperty("java.version") + " ( " + System.getProperty("java.vendor") + " )");

        return sdkVersion;
    }

    /**
     * Invokes a service
     *
     * @param entityType
     *            The BrilaBex type of entity that has the service
     * @param entityName
     *            The name of the entity that has the service
     * @param service
     *            The name of the service
     * @param parameters
     *            The collection of parameters to pass to the service.
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @return InfoTable
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public InfoTable invokeService(BrilabexEntityTypes entityType, String entityName, String service,
            ValueCollection parameters, Integer timeout) throws TimeoutException, ConnectionException, Exception {
        return invokeService(entityType, entityName, service, parameters, false, timeout);
    }

    /**
     * Invokes a service
     *
     * @param entityType
     *            The BrilaBex type of entity that has the service
     * @param entityName
     *            The name of the entity that has the service
     * @param service
     *            The name of the service
     * @param parameters
     *            The collection of parameters to pass to the service.
     * @param forceConnect
     *            Establish connection if not connected.
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @return InfoTable
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public InfoTable invokeService(BrilabexEntityTypes entityType, String entityName, String service,
            ValueCollection parameters, boolean forceConnect, Integer timeout)
            throws TimeoutException, ConnectionException, Exception {
        if (forceConnect) {
            forceConnect();
        }

        this.checkConnection();

        APIRequestMessage message = new APIRequestMessage();
        this.setMessageAuthentication(message);

        message.getRequestContext().setRequestId(UniqueID.globalCounter());
        message.getRequestContext().setEndpointId(this._endpoint.getId());
        message.getRequestContext().setMethod(Method.POST);
        message.getRequestContext().setEntityType(entityType);
        message.getRequestContext().setEntityName(entityName);
        message.getRequestContext().setCharacteristic(Characteristic.Services);
        message.getRequestContext().setTarget(service);
        message.getRequestContext().setParameters(parameters);

        // Send the request and receive the response
        ResponseMessage response = this.sendRequest(message, timeout);
        // Error result codes become a GenericHTTPException carrying the server's message and code.
        // Success returns the result table from the response.
        if (response.getResponseContext().getResultCode().isError()) {
            throw new GenericHTTPException(response.getResponseContext().getResultMessage(),
                response.getResponseContext().getResultMessage(), response.getResponseContext().getResultCode());
        }

        return response.getResponseContext().getResult();
    }

    /**
     * Writes a value to a property
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param entityName
     *            The name of the entity that has the property
     * @param propertyName
     *            The name of the property to write
     * @param value
     *            The new property value
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public void writeProperty(BrilabexEntityTypes entityType, String entityName, String propertyName,
            IPrimitiveType value, Integer timeout) throws TimeoutException, ConnectionException, Exception {
        this.writeProperty(entityType, entityName, propertyName, value, false, timeout);
    }

    /**
     * Writes a value to a property
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param entityName
     *            The name of the entity that has the property
     * @param propertyName
     *            The name of the property to write
     * @param value
     *            The new property value
     * @param forceConnect
     *            Establish connection if not connected.
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public void writeProperty(BrilabexEntityTypes entityType, String entityName, String propertyName,
            IPrimitiveType value, boolean forceConnect, Integer timeout)
            throws TimeoutException, ConnectionException, Exception {
        ValueCollection propertyValues = new ValueCollection();
        propertyValues.put(propertyName, value);

        this.writeProperties(entityType, entityName, propertyValues, forceConnect, timeout);
    }

    /**
     * Writes values to multiple properties
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param entityName
     *            The name of the entity that has the property
     * @param propertyValues
     *            Property names and values to write
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public void writeProperties(BrilabexEntityTypes entityType, String entityName, ValueCollection propertyValues,
            Integer timeout) throws TimeoutException, ConnectionException, Exception {
        this.writeProperties(entityType, entityName, propertyValues, false, timeout);
    }

    /**
     * Writes values to multiple properties
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param entityName
     *            The name of the entity that has the property
     * @param propertyValues
     *            Property names and values to write
     * @param forceConnect
     *            Establish connection if not connected.
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public void writeProperties(BrilabexEntityTypes entityType, String entityName, ValueCollection propertyValues,
            boolean forceConnect, Integer timeout) throws TimeoutException, ConnectionException, Exception {
        if (forceConnect) {
            forceConnect();
        }

        this.checkConnection();

        APIRequestMessage message = new APIRequestMessage();
        this.setMessageAuthentication(message);

        message.getRequestContext().setRequestId(UniqueID.globalCounter());
        message.getRequestContext().setEndpointId(this._endpoint.getId());
        message.getRequestContext().setMethod(Method.PUT);
        message.getRequestContext().setEntityType(entityType);
        message.getRequestContext().setEntityName(entityName);
        message.getRequestContext().setCharacteristic(Characteristic.Properties);
        // The "*" target sends every entry of propertyValues in one PUT against the entity's
        // properties.
        message.getRequestContext().setTarget("*");
        message.getRequestContext().setParameters(propertyValues);

        // Send the request and receive the response
        ResponseMessage response = this.sendRequest(message, timeout);
        if (response.getResponseContext().getResultCode().isError()) {
            throw new GenericHTTPException(response.getResponseContext().getResultMessage(),
                response.getResponseContext().getResultMessage(), response.getResponseContext().getResultCode());
        }
    }

    /**
     * Writes a value to a property with a new quality and timestamp
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param entityName
     *            The name of the entity that has the property
     * @param propertyName
     *            The name of the property to write
     * @param value
     *            {@link VTQ} VTQ를 입력
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public void writePropertyVTQ(BrilabexEntityTypes entityType, String entityName, String propertyName, VTQ value,
            Integer timeout) throws TimeoutException, ConnectionException, Exception {
        this.writePropertyVTQ(entityType, entityName, propertyName, value, false, timeout);
    }

    /**
     * Writes a value to a property with a new quality and timestamp
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param entityName
     *            The name of the entity that has the property
     * @param propertyName
     *            The name of the property to write
     * @param value
     *            {@link VTQ} VTQ를 입력
     * @param forceConnect
     *            Establish connection if not connected.
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public void writePropertyVTQ(BrilabexEntityTypes entityType, String entityName, String propertyName, VTQ value,
            boolean forceConnect, Integer timeout) throws TimeoutException, ConnectionException, Exception {
        InfoTable propertyValues = new InfoTable();
        propertyValues.setDataShape(_namedVTQDataShape);

        ValueCollection values = new ValueCollection();

        values.put("name", new StringPrimitive(propertyName));
        values.put("time", new DatetimePrimitive(value.getTime()));
        values.put("value", new VariantPrimitive(value.getValue()));
        // The quality is sent as the enum constant's name, matching the STRING type of the quality
        // field.
        values.put("quality", new StringPrimitive(value.getQuality().name()));

        propertyValues.addRow(values);

        this.writePropertiesVTQ(entityType, entityName, propertyValues, forceConnect, timeout);
    }

    /**
     * Writes a set of values to multiple properties with a new quality and timestamp
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param entityName
     *            The name of the entity that has the property
     * @param propertyValues
     *            Property names, values, and qualities
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public void writePropertiesVTQ(BrilabexEntityTypes entityType, String entityName, InfoTable propertyValues,
            Integer timeout) throws TimeoutException, ConnectionException, Exception {
        this.writePropertiesVTQ(entityType, entityName, propertyValues, false, timeout);
    }

    /**
     * Writes a set of values to multiple properties with a new quality and timestamp
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param entityName
     *            The name of the entity that has the property
     * @param propertyValues
     *            Property names, values, and qualities
     * @param forceConnect
     *            Establish connection if not connected.
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public void writePropertiesVTQ(BrilabexEntityTypes entityType, String entityName, InfoTable propertyValues,
            boolean forceConnect, Integer timeout) throws TimeoutException, ConnectionException, Exception {
        if (forceConnect) {
            forceConnect();
        }

        this.checkConnection();

        APIRequestMessage message = new APIRequestMessage();
        this.setMessageAuthentication(message);

        message.getRequestContext().setRequestId(UniqueID.globalCounter());
        message.getRequestContext().setEndpointId(this._endpoint.getId());
        message.getRequestContext().setMethod(Method.POST);
        message.getRequestContext().setEntityType(entityType);
        message.getRequestContext().setEntityName(entityName);
        message.getRequestContext().setCharacteristic(Characteristic.Services);
        // VTQ writes go through the UpdatePropertyValues service with the rows wrapped under
        // "values", not through a property PUT, so time and quality travel with each value.
        message.getRequestContext().setTarget("UpdatePropertyValues");
        ValueCollection params = new ValueCollection();
        params.put("values", new InfoTablePrimitive(propertyValues));
        message.getRequestContext().setParameters(params);

        // Send the request and receive the response
        ResponseMessage response = this.sendRequest(message, timeout);
        if (response.getResponseContext().getResultCode().isError()) {
            throw new GenericHTTPException(response.getResponseContext().getResultMessage(),
                response.getResponseContext().getResultMessage(), response.getResponseContext().getResultCode());
        }
    }

    /**
     * Writes a set of values to multiple properties with a new quality and timestamp
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param pendingUpdates
     *            List of pending updates grouped by Thing to be written
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public void writePropertiesVTQ(BrilabexEntityTypes entityType, PendingPropertyUpdatesByThing pendingUpdates,
            Integer timeout) throws TimeoutException, ConnectionException, Exception {
        this.writePropertiesVTQ(entityType, pendingUpdates, false, timeout);
    }

    /**
     * Writes a set of values to multiple properties with a new quality and timestamp
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param pendingUpdates
     *            List of pending updates grouped by Thing to be written
     * @param forceConnect
     *            Establish connection if not connected.
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public void writePropertiesVTQ(BrilabexEntityTypes entityType, PendingPropertyUpdatesByThing pendingUpdates,
            boolean forceConnect, Integer timeout) throws TimeoutException, ConnectionException, Exception {
        // A null set of pending updates is treated as nothing to send rather than as an error.
        if (pendingUpdates == null) {
            return;
        }

        for (Entry<String, PendingPropertyUpdatesByProperty> pendingUpdate : pendingUpdates.entrySet()) {
            String thingName = pendingUpdate.getKey();

            // Only things whose queue is non-empty produce a request, so a thing with no pending
            // updates costs no round trip.
            if (CollectionUtilities.isNonEmpty(pendingUpdates.getPendingUpdates(thingName))) {
                // Draining takes the updates out of the shared queue before sending; from here on
                // the local copy is the only holder of these values until the send succeeds or
                // they are put back.
                PendingPropertyUpdatesByProperty updates = pendingUpdates.drainPendingUpdates(thingName);

                ValueCollection parameters = new ValueCollection();
                parameters.put("values", new InfoTablePrimitive(updates.toInfoTable()));

                try {
                    // Each thing is sent in its own request. If one fails, updates for things
                    // handled earlier in the loop have already been sent and drained, and things
                    // later in the loop stay queued untouched.
                    this.invokeService(BrilabexEntityTypes.Things, thingName, "UpdateSubscribedPropertyValues",
                        parameters, forceConnect, timeout);
                } catch (Exception eUpdate) {
                    // re-queue the items so we don't lose data
                    for (Entry<String, PropertyValueList> update : updates.entrySet()) {
                        String propertyName = update.getKey();
                        PropertyValueList propertyUpdates = update.getValue();
                        // Puts the drained values back into the per-property queue for this thing.
                        // This relies on the per-thing and per-property entries still existing
                        // after the drain.
                        pendingUpdates.getPendingUpdates(thingName).get(propertyName).replaceInQueue(propertyUpdates);
                    }

                    // now throw the exception, so the error is propogated up the stack for the caller to deal with
                    throw eUpdate;
                }
            }
        }
    }

    /**
     * Fire an event with a payload
     *
     * @param entityType
     *            The BrilaBex type of entity to fire the event on
     * @param entityName
     *            The name of the entity to fire the event on
     * @param eventName
     *            The name of the event to fire
     * @param eventPayload
     *            The event payload
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public void fireEvent(BrilabexEntityTypes entityType, String entityName, String eventName,
            ValueCollection eventPayload, Integer timeout) throws TimeoutException, ConnectionException, Exception {
        this.fireEvent(entityType, entityName, eventName, eventPayload, false, timeout);
    }

    /**
     * Fire an event with a payload
     *
     * @param entityType
     *            The BrilaBex type of entity to fire the event on
     * @param entityName
     *            The name of the entity to fire the event on
     * @param eventName
     *            The name of the event to fire
     * @param eventPayload
     *            The event payload
     * @param forceConnect
     *            Establish connection if not connected.
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public void fireEvent(BrilabexEntityTypes entityType, String entityName, String eventName,
            ValueCollection eventPayload, boolean forceConnect, Integer timeout)
            throws TimeoutException, ConnectionException, Exception {
        if (forceConnect) {
            forceConnect();
        }

        this.checkConnection();

        APIRequestMessage message = new APIRequestMessage();
        this.setMessageAuthentication(message);

        message.getRequestContext().setRequestId(UniqueID.globalCounter());
        message.getRequestContext().setEndpointId(this._endpoint.getId());
        message.getRequestContext().setMethod(Method.POST);
        message.getRequestContext().setEntityType(entityType);
        message.getRequestContext().setEntityName(entityName);
        message.getRequestContext().setCharacteristic(Characteristic.Events);
        message.getRequestContext().setTarget(eventName);
        message.getRequestContext().setParameters(eventPayload);

        // Send the request and receive the response
        ResponseMessage response = this.sendRequest(message, timeout);
        if (response.getResponseContext().getResultCode().isError()) {
            throw new GenericHTTPException(response.getResponseContext().getResultMessage(),
                response.getResponseContext().getResultMessage(), response.getResponseContext().getResultCode());
        }
    }

    /**
     * Reads the values stored in all properties
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param entityName
     *            The name of the entity that has the property
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @return InfoTable
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public InfoTable readProperties(BrilabexEntityTypes entityType, String entityName, Integer timeout)
            throws TimeoutException, ConnectionException, Exception {
        return this.readProperty(entityType, entityName, "*", false, timeout);
    }

    /**
     * Reads the values stored in all properties
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param entityName
     *            The name of the entity that has the property
     * @param forceConnect
     *            Establish connection if not connected.
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @return InfoTable
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public InfoTable readProperties(BrilabexEntityTypes entityType, String entityName, boolean forceConnect,
            Integer timeout) throws TimeoutException, ConnectionException, Exception {
        return this.readProperty(entityType, entityName, "*", forceConnect, timeout);
    }

    /**
     * Reads the current property value for the specified property
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param entityName
     *            The name of the entity that has the property
     * @param propertyNames
     *            The list of the property names to request values for
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @return InfoTable
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public InfoTable readNamedProperties(BrilabexEntityTypes entityType, String entityName, List<String> propertyNames,
            Integer timeout) throws TimeoutException, ConnectionException, Exception {
        return this.readNamedProperties(entityType, entityName, propertyNames, false, timeout);
    }

    /**
     * Reads the current property value for the specified property
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param entityName
     *            The name of the entity that has the property
     * @param propertyNames
     *            The list of the property names to request values for
     * @param forceConnect
     *            Establish connection if not connected.
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @return InfoTable
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public InfoTable readNamedProperties(BrilabexEntityTypes entityType, String entityName, List<String> propertyNames,
            boolean forceConnect, Integer timeout) throws TimeoutException, ConnectionException, Exception {
        ValueCollection params = new ValueCollection();
        InfoTable it = new InfoTable();
        // A single STRING column named "name" is the shape GetNamedPropertyValues receives as
        // propertyNames. An empty list still sends a table with zero rows.
        it.getDataShape().addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));

        for (String propertyName : propertyNames) {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(propertyName));
            it.addRow(values);
        }

        params.put("propertyNames", new InfoTablePrimitive(it));

        return this.invokeService(entityType, entityName, GET_NAMED_PROPERTIES_SERVICE, params, forceConnect, timeout);
    }

    /**
     * Reads the current property value for the specified property
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param entityName
     *            The name of the entity that has the property
     * @param property
     *            The name of the property to read
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @return InfoTable
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public InfoTable readProperty(BrilabexEntityTypes entityType, String entityName, String property, Integer timeout)
            throws TimeoutException, ConnectionException, Exception {
        return this.readProperty(entityType, entityName, property, false, timeout);
    }

    /**
     * Reads the current property value for the specified property
     *
     * @param entityType
     *            The BrilaBex type of entity that has the property
     * @param entityName
     *            The name of the entity that has the property
     * @param property
     *            The name of the property to read
     * @param forceConnect
     *            Establish connection if not connected.
     * @param timeout
     *            The maximum period of time in milliseconds to wait before timing out the request. Note: if the call
     *            times out, BrilaBex may have already received and processed the request.
     *
     * @return InfoTable
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    public InfoTable readProperty(BrilabexEntityTypes entityType, String entityName, String property,
            boolean forceConnect, Integer timeout) throws TimeoutException, ConnectionException, Exception {
        if (forceConnect) {
            forceConnect();
        }

        this.checkConnection();

        APIRequestMessage message = new APIRequestMessage();
        this.setMessageAuthentication(message);

        message.getRequestContext().setRequestId(UniqueID.globalCounter());
        message.getRequestContext().setEndpointId(this._endpoint.getId());
        message.getRequestContext().setMethod(Method.GET);
        message.getRequestContext().setEntityType(entityType);
        message.getRequestContext().setEntityName(entityName);
        message.getRequestContext().setCharacteristic(Characteristic.Properties);
        message.getRequestContext().setTarget(property);

        // Send the request and receive the response
        ResponseMessage response = this.sendRequest(message, timeout);
        if (response.getResponseContext().getResultCode().isError()) {
            throw new GenericHTTPException(response.getResponseContext().getResultMessage(),
                response.getResponseContext().getResultMessage(), response.getResponseContext().getResultCode());
        }

        return response.getResponseContext().getResult();
    }

    /**
     * Sets the session id of the endpoint on the message, if the endpoint is authenticated
     *
     * @param message
     *            The message to authenticate
     */
    protected void setMessageAuthentication(BrilabexMessage message) {
        // An unauthenticated endpoint only causes a warning, and the message is still sent without
        // a session id.
        if (this.getEndpoint().isAuthenticated()) {
            Integer sessionId = this.getEndpoint().getBrilabexSessionId();
            message.getContext().setSessionId(sessionId);
        } else {
            LOG.warn("Unable to set message authentication because Client CommunicationEndpoint is not authenticated");
        }
    }

    /**
     * Registers a request handler with the client. This handler will be called if the remote system send requests to
     * this client.
     *
     * @param handler
     *            - The handler instance to register
     */
    public void registerRequestHandler(IRequestHandler handler) {
        this._processor.registerRequestHandler(handler);
    }

    /**
     * Registers a response handler with this client. This handler will be called when response messages are received.
     *
     * @param handler
     *            The handler to register
     */
    public void registerResponseHandler(IResponseHandler handler) {
        this._processor.registerResponseHandler(handler);
    }

    /**
     * @throws ConnectionException
     */
    public void checkConnection() throws ConnectionException {
        if (this._endpoint == null) {
            throw new ConnectionException("Client is not connected (endpoint is null)");
        }

        if (!this._endpoint.isConnected()) {
            throw new ConnectionException("Client is not connected");
        }
    }

    /**
     * Determines if the client is connected
     *
     * @return True if the client is connected, otherwise false
     */
    public boolean isConnected() {
        // A shut-down client reports not connected whatever the endpoint state.
        if (!this.isShutdown()) {
            if (this.getEndpoint() != null) {
                return this.getEndpoint().isConnected();
            }
        }

        return false;
    }

    /**
     * Allows user code to block and wait for a connection up to the timeout period.
     *
     * @param timeout
     *            Wait must be met within the timeout period (milliseconds)
     *
     * @return True if wait is met, otherwise false
     */
    public boolean waitForConnection(int timeout) {
        // The deadline is fixed once up front, and the connection is polled every 500 ms. For
        // example, a 2000 ms timeout gives about four checks. A zero or negative timeout returns
        // false without checking at all.
        long expire = System.currentTimeMillis() + timeout;

        while (System.currentTimeMillis() < expire) {
            if (this.isConnected()) {
                return true;
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LOG.warn("Thread interrupted while waiting for connection.");
                Thread.currentThread().interrupt();
                break;
            }
        }

        return false; 
    }

    /**
     * Sends a request to the remote endpoint
     *
     * @param message
     *            - The request to send to the remote endpoint
     * @param timeout
     *            - The amount of time to wait before timing out the request. If null, zero or negative, the default
     *            request timeout is used. Note: This does not guarantee the request was not received and processed by
     *            BrilaBex.
     *
     * @return The response from the endpoint
     *
     * @throws TimeoutException
     * @throws ConnectionException
     * @throws Exception
     */
    protected ResponseMessage sendRequest(RequestMessage message, Integer timeout)
            throws TimeoutException, ConnectionException, Exception {
        // A null, zero or negative timeout falls back to the client default, so passing null from
        // the public overloads means "use getDefaultRequestTimeout()", 60000 ms unless changed.
        if (timeout == null || timeout <= 0) {
            timeout = this.getDefaultRequestTimeout();
        }

        // Rejects oversized messages before anything is sent, with a forbidden status rather than
        // a connection error, so the endpoint's timeout counter is left untouched by a request
        // that never went out.
        if (message.getMessageSize() > this._config.getMaxMessageSize()) {
            throw new GenericHTTPException(
                "Brilabex message size too large: " + message.getMessageSize(),
                StatusCode.STATUS_FORBIDDEN);
        }

        LOG.debug("sendRequest on message with size: " + message.getMessageSize());

        ResponseMessage resp = null;
        try {
            resp = this._endpoint.sendRequest(message, timeout);
            // A successful round trip clears the endpoint's consecutive timeout count. Only a
            // TimeoutException signals a timeout; any other failure propagates without touching
            // the counter either way.
            this._endpoint.resetTimeoutCounter();
        } catch (TimeoutException e) {
            // Records the timeout on the endpoint before rethrowing, so the caller still sees the
            // original TimeoutException while the endpoint can track repeated timeouts.
            this._endpoint.signalTimeoutOccurred();
            throw e;
        }

        return resp;
    }

    /**
     * Gets the list of endpoints for the Client
     *
     * @return The list of endpoints for the Client
     */
    protected List<ClientCommunicationEndpoint> getClientEndpoints() {
        ArrayList<ClientCommunicationEndpoint> endpoints = new ArrayList<ClientCommunicationEndpoint>();
        // The list always holds exactly the single endpoint, which is null after disconnect().
        endpoints.add(this.getEndpoint());

        return endpoints;
    }

    /**
     * Starts the client
     *
     * @throws Exception
     */
    public void start() throws Exception {
        this._processor.start();
        this._endpoint.setClientConnectionFactory(this.getClientConnectionFactory());
        this.startEndpointMonitor();
        // The shutdown flag is cleared only after the monitor has started. isConnected reports
        // false until then.
        this._shutdown = false;
    }

    /**
     * Shuts down the client
     *
     * @throws Exception
     */
    public void shutdown() throws Exception {
        // Stops reconnect attempts first, so the monitor does not reopen a connection while the
        // factory and endpoint are being closed.
        this.stopEndpointMonitor();
        // The factory is reached through the endpoint, so this must run before disconnect() nulls
        // _endpoint.
        this._endpoint.getClientConnectionFactory().close();
        this.disconnect();
        this._processor.shutdown();
        // Set last. isConnected already returns false once the endpoint is null, even before this
        // flag is set.
        this._shutdown = true;
    }

    /**
     * Starts the Client endpoint connectivity monitor
     */
    private void startEndpointMonitor() {
        try {
            // Each start creates a fresh single-thread executor that runs the long-lived monitor
            // task. Failures are only logged, so the client can start without a reconnect monitor.
            this._endpointMonitorService = Executors.newSingleThreadExecutor(new EndpointMonitorThreadFactory());
            this.getEndpointMonitor().execute(this.monitorTask);
        } catch (Exception x) {
            LOG.error("ERROR occurred trying to start CommunicationEndpoint Monitor: {}", x.toString());
        }
    }

    /**
     * Stops the Client endpoint monitor
     */
    private void stopEndpointMonitor() {
        LOG.info("CommunicationEndpoint Monitor - STOPPING...");

        if (this._endpointMonitorService != null) {
            // shutdownNow interrupts the monitor thread. Nulling the field lets getEndpointMonitor
            // show that no monitor is running.
            this._endpointMonitorService.shutdownNow();
            this._endpointMonitorService = null;
        }

        LOG.info("CommunicationEndpoint Monitor - OFF");
    }

    /**
     * Handles custom requests from the server.
     *
     */
    private class DefaultRequestHandler implements IRequestHandler {

        /**
         * If this is called, there are no request handlers registered and the server is attempting to use this
         * brilabex client to handle requsets
         */
        @Override
        public void handleRequest(APIRequestMessage request, ResponseMessage response) throws Exception {
            // Only logs the request. The response is left as passed in.
            LOG.warn("Using default request handler. {}", request);
        }
    }

    /*
     * Default response handler that ignores all responses.
     */
    private class DefaultResponseHandler implements IResponseHandler {

        /**
         * Ignores the response.
         */
        public void handleResponse(ResponseMessage response) throws Exception {
            /*
             * do nothing.
             */
        }
    }

    /**
     * Utility class for naming threads in the Endpoint Monitor ThreadPool
     *
     * @see java.util.concurrent.ThreadPoolExecutor:ThreadPoolExecutor()
     *
     */
    private class EndpointMonitorThreadFactory implements ThreadFactory {
        /*
         * (non-Javadoc)
         *
         * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
         */
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);

            // The counter is static, so thread names keep increasing across clients and restarts,
            // for example Client-EndpointMonitor-1, then -2.
            thread.setName("Client-EndpointMonitor-" + Integer.toString(_threadFactoryID.incrementAndGet()));
            // Daemon threads keep the monitor from holding the JVM open if shutdown() is never
            // called.
            thread.setDaemon(true);
            return thread;
        }
    }

}
