/*
 * Wraps one Netty channel that carries WebSocket frames and implements IClientConnection on top of
 * it. Outgoing byte arrays or streams become binary frames, sent one at a time under a send lock
 * with a 120-second acquire timeout. Incoming messages are passed to the CommunicationEndpoint,
 * and a close received from the peer closes the channel and unregisters this connection from that
 * endpoint. A local close sends a normal-closure frame and sets _closePending, which makes
 * isConnected report false from then on. A background thread force-closes the channel if the peer
 * does not finish the handshake in time.
 */
package com.brilabex.communications.client.connection.netty;

import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.security.PeriodicCertificateValidation;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a connection to a remote server and allows message sending and receiving.
 */
public final class NettyClientConnection implements IClientConnection {
    private static final Logger _logger = LoggerFactory.getLogger(NettyClientConnection.class);
    
    /**
     * 1000 is the WebSocket normal-closure status code; close() sends it in its close frame.
     */
    public class Constants {
    	public static final int StatusCode_CloseNormal = 1000;
    }
    
    /**
     * Package-private, so connections are created by code in this package; the id is stored
     * through setId.
     */
    NettyClientConnection(String connectionId){
    	this.setId(connectionId);
    }

    /**
     * Indicates if a close has been issued.
     */
    private boolean _closePending = false;

    /**
     * Unique connection id
     */
    private String _id = null;

    @Override
    public void setId(String value) {
    	_id = value;
    }
    
    @Override
    public String getId() {
        return _id;
    }

    /**
     * WebSocket for this communication connection
     */
    private Channel _websocket = null;

    protected Channel getWebSocket() {
        return _websocket;
    }
    public void setWebSocket(Channel value) {
    	_websocket = value;
    }

    /**
     * The endpoint receiving all callbacks for this connection
     */
    private CommunicationEndpoint _communicationEndpoint = null;

    protected CommunicationEndpoint getCommunicationEndpoint() {
        return _communicationEndpoint;
    }
    
    @Override
    public void setCommunicationEndpoint(CommunicationEndpoint value) {
        _communicationEndpoint = value;
    }

    /**
     * Amount of time in seconds to wait for acquiring the lock if a send is already in progress.
     */
    private int _lockWaitTime = 120;

    /**
     * Lock to prevent multithreaded sends. Once a send has been issued all future/concurrent sends must wait for the
     * current send to complete before proceeding.
     */
    private ReentrantLock _sendLock = new ReentrantLock();

    /**
     * Reports whether any thread, including the caller, currently holds the send lock. It is only
     * a snapshot and can change right after it returns.
     */
    public boolean isBusy() {
        return _sendLock.isLocked();
    }

    /**
     * Waits up to _lockWaitTime seconds for the lock and throws TimeoutException if it is still
     * held by another send. An interrupt during the wait surfaces as InterruptedException and the
     * lock is not held.
     */
    private void lock() throws TimeoutException, InterruptedException {
        boolean locked = false;
        locked = _sendLock.tryLock(_lockWaitTime, TimeUnit.SECONDS);
        if (!locked) {
            String errorMsg = String.format("CommunicationChannel CONTENTION, failed to acquire lock after [%d seconds]", _lockWaitTime);
            throw new TimeoutException(errorMsg);
        }
    }

    /**
     * Must run on the thread that acquired the lock, which is why each send calls it from a
     * finally block.
     */
    private void unlock() {
        _sendLock.unlock();
    }

    /**
     * Close the connection
     */
    @Override
    public void close() {
        // The close runs once: _closePending is set before anything else, and because isConnected
        // returns false once it is set, a second call takes the else branch and only logs.
        if (!_closePending && this.isConnected()) {
        	_closePending = true;
            _logger.info("[websocket id: {}] Executing close", getId());
            
            //start the close frame
            CloseWebSocketFrame closeFrame = new CloseWebSocketFrame(Constants.StatusCode_CloseNormal, "BrilabexClient is done");
            // The write is not awaited; the channel is closed later, either by the peer's reply
            // (see closeReceived) or by the thread below.
            getWebSocket().writeAndFlush(closeFrame);
            
            //create a thread that will wait the timeout time for the close handshake to finish
            Thread waitToClose = new Thread() {
            	@Override
            	public void run() {
            		// waitTime grows by 1000 per sleep(1000), which counts milliseconds, so the
            		// endpoint timeout is used as milliseconds. For example, a timeout of 5000
            		// allows at most five one-second polls before the channel is forced closed.
            		int maxWaitTime = _communicationEndpoint.getTimeout();
            		int waitTime = 0;
            		int sleepTime = 1000;
            		while(getWebSocket().isOpen() && waitTime < maxWaitTime) {
                    	try {
                    		_logger.debug("[websocket id: {}] Waiting on close frame to initiate websocket close", NettyClientConnection.this.getId());
							sleep(sleepTime);
							waitTime += sleepTime;
						} catch (InterruptedException e) {
							_logger.warn("Wait cycle interrupted", e);
						}
            		}
            		
            		// The channel is forced shut only if it is still open and the whole wait has
            		// been used up.
            		if (getWebSocket().isOpen() && waitTime >= maxWaitTime) {
            			//did not receive close frame in response, force close
            			_logger.warn("[websocket id: {}] Websocket close failed, forcing websocket closed", NettyClientConnection.this.getId());
            			getWebSocket().close();
            		}
            	};
            };
            
            waitToClose.start();
        } else {
            _logger.warn("Ignoring close. connection is either disconnected: {} or a close is pending: {}", isConnected(), _closePending);
        }
    }

    /**
     * To be fired when a message is received. The message is then forwarded to the CommunicationEndpoint for
     * processing
     * 
     * @throws Exception
     */
    @Override
    public void messageReceived(BrilabexMessage message) throws Exception {
    	// Without an endpoint the message is dropped and only a warning is logged.
    	if (getCommunicationEndpoint() != null) {
    		// The guard keeps the hex dump of the content from being built unless trace logging is
    		// on.
    		if (_logger.isTraceEnabled()) {
    			_logger.trace("[websocket id: {}] NettyClientConnection passing message to CommunicationEndpoint: {}", getId(), message);
    			_logger.trace("Receiving binary Message:\n" + HexDump.hexDumpRaw(message.getContent(), 20));
    		}
    		
    		getCommunicationEndpoint().messageReceived(message);
    	} else {
    		_logger.warn("***ALERT*** no CommunicationEndpoint is set to receive message: {}", message);
    	}
    }

    /**
     * To be fired when a close from the external endpoint has been sent. Update CommunicationEndpoint with status and
     * close connection.
     */
    @Override
    public void closeReceived() {
        // The channel is closed first, then this connection is unregistered from the endpoint.
        // Each failure is logged and swallowed, so no exception leaves this method.
        _logger.info("[websocket id: {}] Websocket close received", getId());
        try {
        	//close the websocket
            if(getWebSocket() != null) {
            	_logger.info("[websocket id: {}] Closing underlying websocket channel", getId());
            	getWebSocket().close();
            } else {
            	_logger.warn("[websocket id: {}] Websocket channel is NULL!", getId());
            }
        	
            //remove the connection from client endpoint
            if(getCommunicationEndpoint() != null) {
            	try {
	            	_logger.info("[websocket id: {}] Unregistering NettyClientConnection from ClientEndpoint", getId());
	            	getCommunicationEndpoint().unregisterConnection(this);
            	} catch(Exception e) {
            		_logger.error("[websocket id: {}] error unregistering NettyClientConnection from Client Endpoint: {}", getId(), e.getMessage());
            	}
            } else {
            	_logger.warn("[websocket id: {}] Could not unregister NettyClientConnection from ClientEndpoint because endpoint is NULL!", getId());
            }
        } catch(Exception x) {
        	_logger.error("[websocket id: {}] Error occurred handling closeReceived: ", getId(), x);
        }
        
        // Channel.close() returns before the close completes, so this log line can still report
        // the channel as open or active.
        if(getWebSocket() != null) {
        	_logger.info("[websocket id: {}] Websocket close successful? Open: " + getWebSocket().isOpen() + " Active: " + getWebSocket().isActive(), getId());
        }
    }

    /**
     * Determine if the connection has been opened.
     * 
     * @return true if the connection is open, otherwise false.
     */
    @Override
    public boolean isConnected() {
        // True only when no local close is pending and a channel is set and active; a channel that
        // is still open but not yet active counts as disconnected.
        boolean connected = false;
        if (!_closePending) {
        	if(getWebSocket() != null && getWebSocket().isActive()) {
        		connected = true;
        	}
        }

        return connected;
    }

    /**
     * Send a text message to the server.
     * 
     * @throws Exception
     */
    @Override
    public void sendTextMessage(String message) throws Exception {
        // Text messages are not supported; every call throws.
        throw new Exception("sendTextMessage NOT IMPLEMENTED");
    }

    /**
     * Send a binary message
     * 
     * @param message
     * @throws Exception
     */
    @Override
    public void sendBinaryMessage(byte[] message) throws Exception {
        // Only the queuing of the frame is serialized. The lock is released as soon as
        // writeAndFlush returns, not when the frame has actually been written.
        lock();
        try {
        	if (_logger.isTraceEnabled()) {
        		_logger.trace("Sending binary Message:\n" + HexDump.hexDumpRaw(message, 20));
        	}
        	// wrappedBuffer shares the caller's array without copying, so the array must not be
        	// changed while the write is pending.
        	ByteBuf buffer = Unpooled.wrappedBuffer(message);
        	BinaryWebSocketFrame binaryMessage = new BinaryWebSocketFrame(buffer);
        	getWebSocket().writeAndFlush(binaryMessage);
            
        } finally {
            this.unlock();
        }
    }
    @Override
    public void sendBinaryMessage(FastByteArrayOutputStream stream) throws Exception {
        lock();
        try {
        	if (_logger.isTraceEnabled()) {
        		_logger.trace("Sending binary Message:\n" + HexDump.hexDumpRaw(stream.toByteArray(), 20));
        	}
        	// Only the first getSize() bytes of the backing array are sent. For example, a
        	// 1024-byte backing array holding 300 bytes of data produces a 300-byte frame.
        	ByteBuf buffer = Unpooled.wrappedBuffer(stream.getByteArray(), 0, stream.getSize());
        	BinaryWebSocketFrame binaryMessage = new BinaryWebSocketFrame(buffer);
        	ChannelFuture promise = getWebSocket().writeAndFlush(binaryMessage);
        	//check the write result once it completes
        	promise.addListener(new ChannelFutureListener() {
        		@Override
        		public void operationComplete(ChannelFuture future) throws Exception {
        			// The future has already completed when the listener runs, so this wait
        			// returns at once.
        			future.awaitUninterruptibly();
        			if (future.isDone()) {
        				if (future.isCancelled()) {
        					throw new IOException("Netty IO Operation has been cancelled.");
        				}
        				if (!future.isSuccess()) {
        					throw new IOException("Netty IO Operation failed with exception:", future.cause());
        				}
        			} else {
        				throw new IOException("Netty IO Operation did not complete as expected");
        			}
        		}
        	});
            
        } finally {
            this.unlock();
        }
    }

    /**
     * Send a ping message.
     * 
     * @throws Exception
     */
    @Override
    public void ping() throws Exception {
        throw new Exception("ping NOT IMPLEMENTED");
    }

    /**
     * Blocks without reacting to interrupts until the future completes, then throws IOException on
     * cancel or failure, with the cause attached for failures. For example, operationMessage
     * "connect" on a failed future gives "Netty IO Operation failed [operation: connect]".
     */
    public void waitForChannelCompletion(ChannelFuture future, String operationMessage) throws IOException {
    	future.awaitUninterruptibly();
    	if (future.isDone()) {
    		if (future.isCancelled()) {
    			String errorMsg = String.format("Netty IO Operation has been cancelled [operation: %s]", operationMessage);
    			throw new IOException(errorMsg);
    		}
    		if (!future.isSuccess()) {
    			String errorMsg = String.format("Netty IO Operation failed [operation: %s]", operationMessage);
    			throw new IOException(errorMsg, future.cause());
    		}
    	} else {
    		String errorMsg = String.format("Netty IO Operation is not done [operation: %s]", operationMessage);
			throw new IOException(errorMsg);
    	}
    }

    /**
     * Hands the current channel to PeriodicCertificateValidation; because the method is void, a
     * validation result can only reach the caller as an exception.
     */
    @Override
    public void isCertificateValid() throws Exception
    {
    	_logger.debug("Validating Peer SSL Certificates.");
    	PeriodicCertificateValidation.validateSSLCertificates(getWebSocket());
    }

}
