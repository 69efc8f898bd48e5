package com.brilabex.communications.client.endpoints;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.UnauthorizedAppKeyException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.client.connection.IClientConnectionFactory;
import com.brilabex.communications.client.connection.netty.NettyClientConnectionFactory;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client endpoint that keeps up to the configured pipe count of connections, authenticates each
 * one before registering it, and counts timeouts to decide when to reconnect.
 */
public abstract class ClientCommunicationEndpoint extends CommunicationEndpoint {		
	private static Logger _logger = LoggerFactory.getLogger(ClientCommunicationEndpoint.class);	
	private Integer _connectionGroupId = null;

	private IClientConnectionFactory connectionFactory = null;

	/**
	 * Default Configuration - for a Client End Point
	 */
	private ClientConfigurator _config;
	/**
	 * Timeouts since the last reset, compared against the configured threshold by shouldReconnect.
	 */
	private AtomicInteger timeoutCounter;	

	/**
	 * Creates a new ClientCommunicationEndpoint with the given integer id
	 * and configuration.
	 * @param id the endpoint id.
	 * @param config the endpoints client configuration.
	 * @throws Exception if an exception occurs during the initialization of
	 * the endpoint.
	 */
	protected ClientCommunicationEndpoint(int id, ClientConfigurator config) throws Exception {
		_config = config;
		this.setId(id);

		// one time generation on initialization of Name (which should be unique for logging)
		if (StringUtilities.isNullOrEmpty(this.getClientConfigurator().getName()) ) {
			// An endpoint with id 7 and no configured name is named "EP_7". The name is written
			// into the configurator this endpoint holds.
			this.getClientConfigurator().setName(String.format("EP_%d", this.getId())); 
		}

		timeoutCounter = new AtomicInteger(0);
	}

	/**
	 * Creates a new ClientCommunicationEndpoint with the given configuration.
	 * @param config the endpoints client configuration.
	 * @throws Exception if an exception occurs during the initialization of
	 * the endpoint.
	 */
	protected ClientCommunicationEndpoint(ClientConfigurator config) throws Exception {
		this(CommunicationEndpoint.generateID(), config);
	}		


	/**
	 * Get Configuration
	 * @return ClientConfigurator object for Reading the Configuration
	 */
	public ClientConfigurator getClientConfigurator() {
		return _config;		
	}

	/**
	 * Return a copy of the Configuration
	 * @return Field values for configuration
	 */
	public ClientConfigurator generateClientConfigurator() {
		return getClientConfigurator().copyConfiguration();
	}

	/**
	 * Notification that a timeout has occurred on a connection to this Endpoint
	 */
	public void signalTimeoutOccurred() {
		int currentCount = timeoutCounter.incrementAndGet();			
		_logger.debug("Endpoint timeout counter [id: {}]: {}, max: {}", this.getId(), currentCount, _config.getTimeoutCountReconnectionThreshold());
	}

	/**
	 * Reset the connection timeout counter
	 */
	public void resetTimeoutCounter() {
		timeoutCounter.set(0);
	}

	/**
	 * @return Number of Timeouts that have occurred
	 */
	public int getTimeoutCounter() {
		return timeoutCounter.get();
	}

	/**
	 * When the number of timeouts reaches the configured threshold for this endpoint,
	 * then allow the end point to trigger a reconnect
	 * @return -- true if Reconnect should be done -- false otherwise
	 */
	public boolean shouldReconnect() {
		// The comparison is >=, so with a threshold of 3 the third timeout triggers a reconnect. A
		// threshold of 0 or less always asks for one.
		return timeoutCounter.get() >= _config.getTimeoutCountReconnectionThreshold();
	}

	/**
	 * Performs an initial connection for the endpoint.
	 * @throws Exception if connection creation fails.
	 */
	public void connect() throws Exception {
		// make sure any existing connections are closed
		close();

		// clear auth data - so when refilling connections we automatically perform authentication
		clearAuthentication();

		// establish the connections for the endpoint
		refillConnections();
	}

	@Override
	public void close() {
		// Authentication data is cleared after closing, so the next connect starts a fresh
		// session.
		super.close();
		clearAuthentication();
	}

	private void clearAuthentication() {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Clearing endpoint authentication data [id: {}]", getId());
		}
		this.setConnectionGroupId(null);
		setBrilabexSessionId(null);
	}	

	private void authenticateConnection(IClientConnection connection) throws TimeoutException, Exception {
		AuthRequestMessage authRequest = null;
		// Once authenticated, each further connection sends the stored session id and, when known,
		// the connection group id, so it joins the existing session.
		if (isAuthenticated()) {
			// create the request and set the connection group
			authRequest = new AuthRequestMessage();
			authRequest.getRequestContext().setMethod(RESTAPIConstants.Method.AUTHREQUEST);
			authRequest.getRequestContext().setSecurityClaims(getClientConfigurator().getSecurityClaims());		
			authRequest.getRequestContext().setSessionId(this.getBrilabexSessionId());
			if (useConnectionGroup()) {
				authRequest.assignEndpointId(this.getConnectionGroupId());
			}

			if (_logger.isInfoEnabled()) {
				Object[] logParams = { this.getConnectionGroupId(), this };
				_logger.info("Preparing additional Connection Authentication Request [connection group id: {}] {}", logParams);
			}

		} else {
			// create the request and authenticate on behalf of endpoint
			authRequest = new AuthRequestMessage();
			authRequest.getRequestContext().setMethod(RESTAPIConstants.Method.AUTHREQUEST);
			authRequest.getRequestContext().setSecurityClaims(getClientConfigurator().getSecurityClaims());		
			if (_logger.isInfoEnabled()) {
				_logger.info("Preparing new Connection Authentication Request: {}", this);
			}
		}

		int requestId = UniqueID.globalCounter();
		authRequest.getRequestContext().setRequestId(requestId);			

		// Waits up to getTimeout(). A timeout surfaces as an exception that refillConnections
		// treats as a general failure and stops refilling.
		ResponseMessage authResponse = sendConnectionAuthRequest(connection, authRequest, getTimeout());
		RESTAPIConstants.StatusCode rc = authResponse.getResponseContext().getResultCode();
		if (rc == RESTAPIConstants.StatusCode.STATUS_SUCCESS) {
			// read the session id and connection group from the response
			Integer sessionId = authResponse.getContext().getSessionId();
			Integer connectionGroupId = authResponse.getContext().getEndpointId();
			// Every successful response overwrites the stored session and group with the values
			// returned.
			setBrilabexSessionId(sessionId);
			setConnectionGroupId(connectionGroupId);	
			if (_logger.isInfoEnabled()) {
				_logger.info("Authentication Request was SUCCESSFUL [session id: {}, connection group id: {}]", sessionId, connectionGroupId);
			}

		} else {
			String errorMsg = String.format("Connection authentication/registration FAILED [code: %s]", rc.name());
			String reason = authResponse.getResponseContext().getResultMessage();
			if ( !StringUtilities.isNullOrEmpty(reason)) {
				errorMsg = String.format("Connection authentication/registration FAILED [code: %s, reason: %s]", rc.name(), reason);
			}

			// refillConnections rethrows this type, so any non-success status aborts the whole
			// refill.
			throw new UnauthorizedAppKeyException(errorMsg);
		}
	}

	/**
	 * Refills connections to get to max connections allowed on the endpoint
	 * @throws Exception if unable to refill connections
	 */
	public void refillConnections() throws Exception {
		//First check to see if all connections are still valid
		//If not, remove them from the registeredConnection list
		HashSet<IConnection> connectionsToRemove = new HashSet<IConnection>();                

		// Dead connections are collected first and unregistered in a second loop, so the
		// connection collection is not changed while it is being iterated.
		for(IConnection connection : this.getConnections()){
			if (!connection.isConnected()){
				connectionsToRemove.add(connection);
			}
		}
		for (IConnection connection : connectionsToRemove){
			if (_logger.isInfoEnabled()) {
				_logger.info("Connection {} in endpoint {} was no longer valid - unregistering it", connection.getId(), getId());
			}
			this.unregisterConnection(connection); 
		}

		int active = getOpenConnectionCount();
		// if we had no open connections, then need to re-authenticate the endpoint
		if (active == 0) {
			// With no open connections the old session is dropped, so the first new connection
			// performs a full authentication.
			clearAuthentication();
		}

		if (active != this.getMaxPipeCount()) {
			if (_logger.isInfoEnabled()) {
				Object[] logParams = { getId(), active, getMaxPipeCount()};
				_logger.info("Needed to refill connections on client endpoint [id: {}] : [active: {}, max: {}]", logParams);
			}

			boolean ignoreSSLErrors = getClientConfigurator().ignoreSSLErrors();
			IClientConnectionFactory currentConnectionFactory = getClientConnectionFactory();
			String uri = getClientConfigurator().getUri();					

			// Ids continue from the active count. For example, endpoint 5 with 1 active and a pipe
			// count of 3 creates "5-1" and "5-2".
			for (int x = active; x < this.getMaxPipeCount(); x++) {
				String connectionId = this.getId() + "-" + x;
				try {
					IClientConnection connection = currentConnectionFactory.createConnection(connectionId, new URI(uri), 
							getClientConfigurator().getIdlePingRate(), ignoreSSLErrors);

					connection.setCommunicationEndpoint(this);

					// Registration happens only after authentication succeeds, so a connection
					// that fails to authenticate never joins the endpoint; it is closed instead.
					try {
						authenticateConnection(connection);
					} catch (Exception e) {
						connection.close();
						throw e;
					}
					registerConnection(connection);				

				} catch (InterruptedException | RejectedExecutionException e) {
					_logger.error("Task cannot be Executed - Channel has been shut down", e);
					throw e;
				} catch (UnauthorizedAppKeyException e) {
					Object[] logParams = { getId(), uri, e.getMessage() };				
					_logger.error("Refilling connections on [endpoint {}, uri: {}] failed : {}", logParams);
					_logger.error("Invalid application key:", e);
					throw e;

				} catch (Exception e) {
					Object[] logParams = { getId(), uri, e.getMessage() };				
					_logger.error("Refilling connections on [endpoint {}, uri: {}] failed : {}", logParams);
					_logger.error("Exception refilling connections was:", e);                        	
					break;
				}
			}
		}

		// check if we went from zero to endpoint open and if so notify observer
		if (active == 0 && getOpenConnectionCount() != 0) {
			if (_logger.isInfoEnabled()) {
				Object[] logParams = {getId(), getOpenConnectionCount(), getMaxPipeCount()};
				_logger.info("Successfully reconnected client endpoint [id: {}] : [active: {}, max: {}]", logParams);
			}

			// notify observer endpoint is opened
			if (this.hasEndpointObserver()) {
				try {
					getEndpointObserver().endpointOpened(this);
				} catch (Exception e) {
					if (_logger.isInfoEnabled()) {
						_logger.info("Error notifying CommunicationEndpoint Observer of Open on Endpoint [id: {}]", this.getId());
					}
				}
			}
		}
	}

	private void setConnectionGroupId(Integer value) {
		_connectionGroupId = value;
	}

	private Integer getConnectionGroupId() {
		return this._connectionGroupId;
	}

	private boolean useConnectionGroup() {
		return _connectionGroupId != null;
	}

	/**
	 * Determines if this is a client connection.
	 * @return true.
	 */
	@Override
	public boolean isClientEndpoint() {
		return true;
	}	

	/**
	 * Sets the client connection factory.
	 * @param factory the client connection factory.
	 */
	public void setClientConnectionFactory(IClientConnectionFactory factory) {
		connectionFactory = factory;
	}

	/**
	 * Get the latest client connection factory in use for creating connections
	 * If one was not previously set, create one using the configuration values
	 * @return IClientConnectionFactory.
	 */
	public IClientConnectionFactory getClientConnectionFactory() {
		// Built once, lazily, from the configuration. Later configuration changes do not reach an
		// existing factory. setClientConnectionFactory replaces it.
		if (connectionFactory == null) {
			_logger.info("Creating NETTY client websocket connection factory");

			ClientConfigurator config = getClientConfigurator();
			connectionFactory = new NettyClientConnectionFactory.Builder()
					.setIdlePingRate(config.getIdlePingRate())
					.setConnectTimeout(config.getConnectTimeout())
					.setPingTimeout(config.getPingTimeout())
					.useHttpProxy(config.getProxyHost(), 
							      config.getProxyPort(), 
							      config.getProxyUser(), 
							      config.getProxyPassCallback())
					.requireSubjectCN(config.getSubjectCN())
					.requireSubjectO(config.getSubjectO())
					.requireSubjectOU(config.getSubjectOU())
					.requireIssuerCN(config.getIssuerCN())
					.requireIssuerO(config.getIssuerO())
					.requireIssuerOU(config.getIssuerOU())
					.compressionEnabled(config.isCompressionEnabled())
					.build();
		}

		return connectionFactory;
	}

	/**
	 * Get Max Pipe count to use
	 * @return the configured pipe count
	 */
	private int getMaxPipeCount() {
		return getClientConfigurator().getPipeCount();
	}

	@Override
	public String toString() {             
		ObjectToString buf = new ObjectToString(this.getClass().getSimpleName());
		buf.append("id", this.getId());
		buf.append("isConnected", this.isConnected());
		buf.append("open connections", this.getOpenConnectionCount());
		buf.append("max connections", this.getMaxPipeCount());
		return buf.toString();
	}	 
	/**
	 * Validates BrilaBex server certificates for all connections in the endpoint.
     * If a failure is detected, close the failing connections and log an error.
     * @throws Exception If the certificate validation fails.
     */
    public void validateSSLCertificates() throws Exception {
    	// Every connection is checked and each failing one is closed. Only the last failure is
    	// kept and rethrown.
    	Exception certificateException = null;
    	List<IConnection> connectionsToRemove = new ArrayList<IConnection>();
    	for (IConnection connection : this.getConnections()){
    		try {
    			_logger.info("Validating Peer SSL Certificates. Connection: {}. Endpoint: {}.", connection.getId(), toString());
    			connection.isCertificateValid();
    		}
    		catch (Exception e) {
    			_logger.error("Failed to validate SSL certificates.", e);
    			certificateException = e;
    			connectionsToRemove.add(connection);
    		}
    	}
    	if (null != certificateException) {
    		for (IConnection connection : connectionsToRemove) {
    			_logger.info("Closing connection {} in endpoint {} because SSL certificates are invalid", connection.getId(), this.getId());
    			try {
    				connection.close();
    			}
    			catch (Exception e) {
    				_logger.error("Error attempting to close connection {}.", connection.getId(), e);
    			}
    		}
    		
    		int active = getOpenConnectionCount();
    		// Authentication is kept while other connections stay open, so a later refill reuses
    		// the session.
    		if (0 == active) {
    			clearAuthentication();
    		}
    		else {
    			_logger.debug("Skip clearing endpoint authentication data because of active connections: {}", active);
    		}
    		
    		throw certificateException;
    	}
    }
}
