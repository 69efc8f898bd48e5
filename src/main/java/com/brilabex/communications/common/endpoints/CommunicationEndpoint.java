/*
 * Abstract base for an endpoint that holds a list of connections, sends each message over a
 * randomly chosen one, and matches synchronous requests with their responses. sendRequest stores a
 * ResponseSynchronizationContext in the outbound map under a key, sends through sendMessage, and
 * then waits on that context until it completes or the timeout passes. sendMessage takes its
 * connection from getConnection and splits oversized messages into a PacketCollection.
 * Multi-packet inbound requests are tracked by compound id in a second map;
 * checkPendingInboundRequest creates their entries and cleanupDeadRequests removes idle ones. When
 * the last connection is unregistered, the observer is notified first and then the container.
 */
package com.brilabex.communications.common.endpoints;

import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.coordination.RequestSynchronizationContext;
import com.brilabex.communications.common.coordination.ResponseSynchronizationContext;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.messaging.RequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.protocol.PacketCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a message (abstract) endpoint
 * 
 *  A CommunicationEndpoint contains a collection of one or more
 *  Websocket connections
 *  
 *  Any message sent will use a Random connection, and any message received
 *  on any connection will be processed
 */
public abstract class CommunicationEndpoint {
	
	private static Logger _logger = LoggerFactory.getLogger(CommunicationEndpoint.class);
	
	/**
	 * Age in milliseconds since a context's last packet after which cleanupDeadRequests discards
	 * it (60000 ms).
	 */
	private static int DEAD_REQUEST_REMOVAL_TIME = 1 * 60 * 1000; //one minute
	/**
	 * Minimum gap in milliseconds between two full scans in cleanupDeadRequests, measured against
	 * _lastCleanupScan.
	 */
	private static int DEAD_REQUEST_CHECK_FREQUENCY = 1 * 60 * 1000; // 1 minute
	
	/**
	 * Shared by every endpoint in the JVM, so IDs from generateID are unique across instances
	 * until the counter wraps.
	 */
	private static AtomicInteger _idGenerator = new AtomicInteger();
	/**
	 * One shared no-op observer is the default for each endpoint, so hasEndpointObserver stays
	 * true until unregisterEndpointObserver sets null.
	 */
	private static DefaultObserver _defaultObserver = new DefaultObserver();
	
	
	/**
	 * Stays -1 unless the Integer constructor or setId assigns a value.
	 */
	private Integer _id = -1;
	private String _name = null;
	/**
	 * -1 marks an unauthenticated endpoint; isAuthenticated accepts any value above -1, including
	 * 0.
	 */
	private Integer _brilabexSessionId = -1;
	
	/**
	 * Default wait in milliseconds for sendRequest; each instance copies it into _timeout, which
	 * setTimeout can change.
	 */
	private static int SYNCHRONOUS_TIMEOUT = 60000;
	private IMessageProcessor _messageProcessor = null;
	private ICommunicationEndpointObserver _observer = _defaultObserver;
	private int _timeout = SYNCHRONOUS_TIMEOUT;
	/**
	 * Set at construction, so the first dead-request scan can only run once more than a minute has
	 * passed.
	 */
	private long _lastCleanupScan = System.currentTimeMillis();
	
	
	/**
	 * Copy-on-write, so ping and close can iterate without the lock while registerConnection and
	 * unregisterConnection modify the list under synchronized(this).
	 */
	private List<IConnection> _connections = new CopyOnWriteArrayList<IConnection>();
	private IEndpointContainer _container = null;
	/**
	 * Only stored and returned by this class; the same holds for the text limit below.
	 */
	private int _maxBinaryMessageSize = 8192;
	private int _maxTextMessageSize = 1024;
	/**
	 * When true, sendMessage pings the same connection right after each send.
	 */
	private boolean _pingAfterSend = false; //ping after send is off by default
	
	/**
	 * Contexts of requests still waiting for a response, keyed by the sync key, which is the
	 * request id unless a caller passes its own.
	 */
	private SimplifiedConcurrentHashMap<Long, ResponseSynchronizationContext> _pendingOutboundRequests = new SimplifiedConcurrentHashMap<Long, ResponseSynchronizationContext>();
	/**
	 * Partially received inbound requests, keyed by the message context's compound id.
	 */
	private SimplifiedConcurrentHashMap<Long, RequestSynchronizationContext> _pendingInboundRequests = new SimplifiedConcurrentHashMap<Long, RequestSynchronizationContext>();
	
	
	
	

	public int getMaxBinaryMessageSize() {
		return _maxBinaryMessageSize;
	}

	public void setMaxBinaryMessageSize(int value) {
		_maxBinaryMessageSize = value;
	}
	
	public int getMaxTextMessageSize() {
		return _maxTextMessageSize;
	}

	public void setMaxTextMessageSize(int value) {
		_maxTextMessageSize = value;
	}

	
	public void setPingAfterSend(boolean value) {
		_pingAfterSend = value;
	}
	
	protected SimplifiedConcurrentHashMap<Long, ResponseSynchronizationContext> getPendingOutboundRequests() {
		return _pendingOutboundRequests;
	}

	protected SimplifiedConcurrentHashMap<Long, RequestSynchronizationContext> getPendingInboundRequests() {
		return _pendingInboundRequests;
	}

	
	protected CommunicationEndpoint() {
		
	}
	
	protected CommunicationEndpoint(Integer id) {
		setId(id);
	}
	
	
	/**
	 * Returns the context for this message's compound id, creating and storing one on the first
	 * packet seen. The lock makes the containsKey/put pair atomic; without it, two packets of the
	 * same request handled on different threads could each create a context, and the second would
	 * replace the first.
	 */
	protected RequestSynchronizationContext checkPendingInboundRequest(APIRequestMessage message) {
		RequestSynchronizationContext sync = null;
		long contextId = message.getContext().getCompoundId();
		//multiple push request packets arrive in an arbitrary order, 
		//so we need to check if there was already a request created for the incoming message
		synchronized(getPendingInboundRequests()) {
			if(getPendingInboundRequests().containsKey(contextId)) {
				sync = getPendingInboundRequests().get(contextId);
			}
			else {
				sync = new RequestSynchronizationContext(message); 
				getPendingInboundRequests().put(contextId, sync);
			}
		}
		return sync;
	}
	
	
	
	/**
	 * compareAndSet resets the counter to 1 once it reaches Integer.MAX_VALUE, so the increment
	 * then returns 2. IDs therefore run 1, 2, … MAX_VALUE and then restart at 2. The static
	 * synchronized modifier makes the reset and the increment act as one step.
	 */
	public static synchronized int generateID() {
		_idGenerator.compareAndSet(Integer.MAX_VALUE, 1);
		int generatedID = _idGenerator.incrementAndGet();
		if(_logger.isDebugEnabled())
			_logger.debug("Generating Endpoint ID [{}]", generatedID);
		return generatedID;
	}
	
	
	public boolean hasPendingRequests() {
		// True while any request is pending in either direction.
		if(!_pendingOutboundRequests.isEmpty() || !_pendingInboundRequests.isEmpty()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	public Integer getId() {
		return _id;
	}
	
	protected void setId(Integer value) {
		_id = value;
	}
	
	public String getName() {
		return _name;
	}
	
	public void setName(String value) {
		_name = value;
	}
	
	public boolean isAuthenticated() {
		boolean isAuthenticated = false;
		// The null check is needed because setBrilabexSessionId accepts null.
		if(getBrilabexSessionId() != null && getBrilabexSessionId().intValue() > -1) {
			isAuthenticated = true;
		}
		return isAuthenticated;
	}
	
	public abstract boolean isClientEndpoint();
	
	
	public Integer getBrilabexSessionId() {
		return _brilabexSessionId;
	}

	public void setBrilabexSessionId(Integer value) {
		_brilabexSessionId = value;
	}

	
	/**
	 * Throttled: the method does nothing unless more than DEAD_REQUEST_CHECK_FREQUENCY ms have
	 * passed since the last scan. Example: a scan at t=0 and a call at t=30000 does nothing. A
	 * call at t=61000 scans and drops each inbound context whose last packet is more than 60000 ms
	 * older than now.
	 */
	protected void cleanupDeadRequests() {
	
		long now = System.currentTimeMillis();
		long diff = now - _lastCleanupScan;
		
		//full scan for dead request synchronization contexts
		if(diff > DEAD_REQUEST_CHECK_FREQUENCY) {
			if(_logger.isTraceEnabled()) {
				_logger.trace("checking for dead requests [endpoint id: {}]", getId());
			}
			// Dead contexts are collected first and removed after the loop, so the map is not
			// modified while its values are being iterated.
			ArrayList<RequestSynchronizationContext> requestsToRemove = new ArrayList<RequestSynchronizationContext>();
			for(RequestSynchronizationContext syncContext : getPendingInboundRequests().values()) {
				long lastPacketTime = syncContext.getLastPacketTime();
				long deadWindow = now - lastPacketTime;
				if(deadWindow > DEAD_REQUEST_REMOVAL_TIME) {
					if(_logger.isWarnEnabled()) {
						_logger.warn("Dead RequestSynchronizationContext found [request id: {}]", syncContext.getSyncRequestId());
					}
					requestsToRemove.add(syncContext);
				}
			} //end for
			for(RequestSynchronizationContext syncContext : requestsToRemove) {
				// Removal uses the context's sync request id as the key.
				getPendingInboundRequests().remove(syncContext.getSyncRequestId());
			}
			// The scan time is updated only after a real scan, so skipped calls do not push back
			// the next one.
			_lastCleanupScan = now;
		}
	}
	
	
	/**
	 * Closes each connection under the endpoint lock. A failed close is logged and the loop moves
	 * on, so one bad connection does not leave the others open. Connections are not removed from
	 * the list here.
	 */
	public void close() {
		synchronized(this) {
			if(_logger.isDebugEnabled())
				_logger.debug("[Endpoint id: {}] closing", this.getId());
			for(IConnection connection : getConnections()) {
				try {
					connection.close();
				} 
				catch (Exception e) {
					_logger.error("Error attempting to close connection {}: ", connection, e);
				}
				connection = null;
			}
		} //end synchronized	
	}
	
	
	public boolean isConnected() {
		// Needs both at least one registered connection and a session id above -1.
		return getOpenConnectionCount() > 0 && isAuthenticated();
	}
	
	
	private IEndpointContainer getContainer() {
		return _container;
	}
	
	
	/**
	 * A registered container is asked to remove this endpoint by id when its last connection is
	 * unregistered.
	 */
	public void registerContainer(IEndpointContainer value) {
		_container = value;
	}
	
	public void unregisterContainer() {
		_container = null;
	}
	
	
	public boolean hasContainer() {
		return getContainer() != null;
	}
	
	
	protected List<IConnection> getConnections() {
		return _connections;
	}
	
	
	public int getOpenConnectionCount() {
		// Counts registered connections; the state of each connection is not checked.
		return getConnections().size();
	}
	
	
	/**
	 * The add happens under the endpoint lock so that it is ordered against getConnection and
	 * unregisterConnection.
	 */
	public void registerConnection(IConnection connection) {
		synchronized(this) {
			boolean added = getConnections().add(connection);
			if(added) {
				if(_logger.isDebugEnabled())
					_logger.debug("[Endpoint id: {}, connection id: {}] added Connection", this.getId(), connection.getId());
			}
			else {
				_logger.error("[Endpoint id: {}, connection id: {}] FAILED to add Connection", this.getId(), connection.getId());
			}
		}
	}
	
	/**
	 * Removes the connection. If none remain, this notifies the observer and then the container.
	 * Observer failures are only logged at info level. Container failures are logged and rethrown
	 * as a new Exception carrying only the original message text.
	 */
	public void unregisterConnection(IConnection connection) throws Exception{
		synchronized(this) {
			boolean removed = getConnections().remove(connection);
			if(removed) {
				if(_logger.isDebugEnabled()) {
					_logger.debug("[Endpoint id: {}, connection id: {}] removed Connection", this.getId(), connection.getId());
				}
				// If the count cannot be read it stays 0, which treats the endpoint as having no
				// connections left.
				int openConnectionCount = 0;
				try {
					openConnectionCount = getOpenConnectionCount();
				}
				catch (Exception eGetCount) {
					_logger.error("Unable To Get Open Connection Count on [endpoint id: {}] : {}", this.getId(), eGetCount.getMessage());
				}
				if(openConnectionCount == 0) {
					if(_logger.isInfoEnabled()) {
						_logger.info("All Connections are closed [endpoint id: {}]", this.getId());
					}
					if(hasEndpointObserver()) {
						try {
							getEndpointObserver().endpointClosed(this);
						}
						catch (Exception e) {
							if(_logger.isInfoEnabled()) {
								_logger.info("Error notifying CommunicationEndpoint Observer of Closed on Endpoint [id: {}]", this.getId());
							}
						}
					}
					if(hasContainer()) {
						if(_logger.isInfoEnabled()) {
							_logger.info("Notifying CommunicationEndpoint Container to remove Endpoint [id: {}]", this.getId());
						}
						
						try {
							getContainer().removeEndpoint(this.getId());
						}
						catch (Exception e) {
							String errorMsg = String.format("Error Removing Communication Endpoint From Container [id: %d, error: %s]", this.getId(), e.getMessage());
							_logger.error(errorMsg);
							throw new Exception(errorMsg);
						}
					}
				}
			}
			else {
				// An unknown connection is only logged, with no notifications.
				_logger.error("[Endpoint id: {}, connection id: {}, connection name: {}] FAILED to remove Connection - was not found", this.getId(), connection.getId(), this.getName());
			}
		}
	}

	
	
	//no-op; connections stay registered after use
	private void releaseConnection(IConnection connection) {
	}
	
	
	/**
	 * Picks a connection uniformly at random under the endpoint lock, so size and get see the same
	 * list. Example: with 3 connections, nextInt(0, 3) returns 0, 1 or 2. With none it throws
	 * instead of returning null. The connection stays in the list and may be chosen by other
	 * callers at the same time.
	 */
	public IConnection getConnection() throws Exception {
		IConnection connection = null;
		
		if(_logger.isTraceEnabled()) {
			_logger.trace("attempting to acquire LOCK on CommunicationEndpoint [endpoint id: {}]", this.getId());
		}
		
		synchronized (this) {
			
			if(_logger.isTraceEnabled()) {
				_logger.trace("LOCK acquired successfully on CommunicationEndpoint [endpoint id: {}]", this.getId());
			}
			
			//get random connection from list of available connections
			int lo = 0;
            int hi = getConnections().size();
            if (hi > 0) {                
            	int randomIndex = ThreadLocalRandom.current().nextInt(lo, hi);
            	connection = getConnections().get(randomIndex);
                if(_logger.isTraceEnabled()) {
    				_logger.trace("using websocket connection [endpoint id: {}, connection index: {}]", this.getId(), randomIndex);
    			}
            } 
            else {
                throw new Exception("No open connections were available on endpoint " + this.getId());
            }     
		}
		
		return connection;
	}
	
	
	public void sendMessage(BrilabexMessage message) throws Exception {
		
		if(_logger.isTraceEnabled()) {
			_logger.trace("[msg id: {}] attempting to get available websocket connection", message.getContext().getRequestId());
		}
		
		IConnection connection = getConnection();
			
		try {		
			//send a single packet message or group of packets
			if(message.getMessageSize() <= PacketCollection.MAX_PACKET_SIZE) {
				if(_logger.isTraceEnabled()) _logger.trace("[msg id: {}] sending single-packet message", message.getContext().getRequestId());
				message.writeContent(connection);
			}
			else {
				PacketCollection packets = new PacketCollection(message);
				if(_logger.isTraceEnabled()) _logger.trace("[msg id: {}] sending multi-packet message", message.getContext().getRequestId());
				packets.sendMessages(connection);
			}
			
			if(_pingAfterSend) {
				connection.ping();
			}
			
		}
		catch (Exception e) {
			// Send failures propagate unchanged to the caller.
			throw e;
		}
		finally {
			releaseConnection(connection);
		}
	}
	

	public void sendResponse(ResponseMessage message) throws Exception{
		
		if(_logger.isTraceEnabled()) {
			_logger.trace("sending response message [{}]", message);
		}
		
		sendMessage(message);
	}
	
	
	public ResponseMessage sendRequest(RequestMessage message) throws TimeoutException, Exception {
		// Uses this endpoint's current timeout, 60000 ms unless setTimeout changed it.
		return sendRequest(message, getTimeout());
	}

	
	
	public ResponseMessage sendRequest(RequestMessage message, int timeout) throws TimeoutException, Exception {
		// The request id, widened to long, becomes the key that the response is matched against.
		Long syncContextKey = (long) message.getContext().getRequestId();
		return sendRequest(message, timeout, syncContextKey);
	}

	
	/**
	 * The context is stored before sending, so a response that arrives at once can find it. put
	 * returns any context already under the key; that context is then unreachable here and its
	 * waiter will time out. If no response completes the context within timeout ms,
	 * TimeoutException is thrown. The finally block removes the entry on every outcome, so a
	 * response arriving later finds nothing.
	 */
	public ResponseMessage sendRequest(RequestMessage message, int timeout, long syncContextKey) throws TimeoutException, Exception {
		
		ResponseMessage response = null;
		ResponseSynchronizationContext sync = new ResponseSynchronizationContext(message);
				
		try {
			
			ResponseSynchronizationContext orphanedSyncContext = getPendingOutboundRequests().put(syncContextKey, sync);
			if(orphanedSyncContext != null) {
				Object[] logParams = {orphanedSyncContext.getSyncRequestId(), syncContextKey, message};
				_logger.warn("Response SynchronizationContext [key: {}] has been ORPHANED by new Request [new key: {}] {}  **NOTE** If there was a pending request, it will time out.", logParams);
			}
				
			if(_logger.isDebugEnabled())
				_logger.debug("Sending synchronous message, waiting for response [sync key: {}, message: {}]", syncContextKey, message);
			
			sendMessage(message);
			if( !sync.await(timeout, TimeUnit.MILLISECONDS)) {
				throw new TimeoutException("sendRequest timed out waiting for response to: " + message);
			}
			response = sync.getResponse();
		} 
		finally {
			getPendingOutboundRequests().remove(syncContextKey);
		}
		
		//attempt to parse the response content
		response.populateFromMessage();
		
		if(_logger.isDebugEnabled()) {
			_logger.debug("Received synchronous message response [sync key: {}, message: {}, response: {}]", syncContextKey, message, response);
		}
		
		return response;
	}
	
	
	/**
	 * Works like sendRequest but writes to the given connection, skipping random selection, packet
	 * splitting and ping-after-send. The key is always the request id and the timeout is given by
	 * the caller.
	 */
	protected ResponseMessage sendConnectionAuthRequest(IConnection connection, AuthRequestMessage message, int timeout) throws TimeoutException, Exception {
		
		ResponseMessage response = null;
		ResponseSynchronizationContext sync = new ResponseSynchronizationContext(message);
		Long syncContextKey = (long) message.getContext().getRequestId();
		
		try {
			
			ResponseSynchronizationContext orphanedSyncContext = getPendingOutboundRequests().put(syncContextKey, sync);
			if(orphanedSyncContext != null) {
				Object[] logParams = {orphanedSyncContext.getSyncRequestId(), syncContextKey, message};
				_logger.warn("Response SynchronizationContext [key: {}] has been OPRHANED by new Request [new key: {}] {}  **NOTE** If there was a pending request, it will time out.", logParams);
			}
		
			if(_logger.isDebugEnabled())
				_logger.debug("Sending connection authentication message, waiting for response [sync key: {}, message: {}]", syncContextKey, message);
			
			message.writeContent(connection);
	
			if( !sync.await(timeout, TimeUnit.MILLISECONDS)) {
				throw new TimeoutException("Timed out " + message);
			}
			response = sync.getResponse();
		}
		finally {
			getPendingOutboundRequests().remove(syncContextKey);
		}
		
		response.populateFromMessage();
		
		return response;
	}
	
	
	public void ping() throws Exception {
		// Pings every registered connection; the first failure stops the loop and propagates, so
		// later connections are not pinged.
		for(IConnection connection : getConnections()) {
			connection.ping();
		}
	}
	
		
	public abstract void messageReceived(BrilabexMessage message) throws Exception;
	
	
	public void setMessageProcessor(IMessageProcessor value) {
		_messageProcessor = value;
	}

	
	protected IMessageProcessor getMessageProcessor() {
		return _messageProcessor;
	}
	
	
	
	protected boolean hasEndpointObserver() {
		// Becomes false only after unregisterEndpointObserver, because each endpoint starts with
		// the shared default observer.
		return _observer != null;
	}
	
	public void registerEndpointObserver(ICommunicationEndpointObserver value) {
		_observer = value;
	}
	
	
	public void unregisterEndpointObserver() {
		_observer = null;
	}
	
	
	protected ICommunicationEndpointObserver getEndpointObserver() {
		return _observer;
	}
	
	
	public int getTimeout() {
		return _timeout;
	}
	
	public void setTimeout(int value) {
		_timeout = value;
	}
	
	
	@Override
	public String toString() {
		ObjectToString buf = new ObjectToString(this.getClass().getSimpleName());
		buf.append("id", getId());
		// Reports both the connection count and authentication through isConnected.
		buf.append("isConnected", isConnected());
		buf.append("open connections", getOpenConnectionCount());
		return buf.toString();
	}
	
	
	/**
	 * No-op observer used as each endpoint's default, so notification calls need no null handling
	 * until an observer is unregistered.
	 */
	private static class DefaultObserver implements ICommunicationEndpointObserver {
		@Override
		public void endpointOpened(CommunicationEndpoint endpoint) {
		}

		@Override
		public void endpointClosed(CommunicationEndpoint endpoint) {
		}
	}

}
