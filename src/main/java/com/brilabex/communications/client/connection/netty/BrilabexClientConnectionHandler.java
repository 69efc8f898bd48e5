/*
 * Bridges a websocket channel to an IClientConnection. Binary frames are copied into a byte array,
 * decoded by BrilabexMessageFactory and passed to messageReceived, while channel and handshake
 * events are mapped onto the connection's lifecycle. Liveness rests on the PongMonitor flag: an
 * idle event clears it and sends a ping, and any frame read here sets it. A task scheduled
 * pingTimeout milliseconds later closes the connection if the flag is still clear. Until the
 * handshake-complete event has arrived, channelInactive does not report a close to the connection.
 */
package com.brilabex.communications.client.connection.netty;

import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.messaging.BrilabexMessageFactory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Final inbound handler for a client websocket. It turns binary frames into BrilabexMessages for
 * the connection, sends a ping when the channel goes idle, and closes the connection if nothing
 * comes back within pingTimeout milliseconds.
 */
public final class BrilabexClientConnectionHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

	private static final Logger _logger = LoggerFactory.getLogger(BrilabexClientConnectionHandler.class);

	private NettyClientConnectionFactory.HandshakeCompletionNotifier _handshakeCompletionNotifier = null;

	private NettyClientConnectionFactory.HandshakeCompletionNotifier getHandshakeCompletionNotifier() {
		return _handshakeCompletionNotifier;
	}

	private IClientConnection _connection = null;
	/**
	 * Milliseconds to wait for a reply after a ping; it is 0 until setPingTimeout is called, and a
	 * 0 delay schedules the pong check to run right away.
	 */
	private int pingTimeout;

	private IClientConnection getConnection() {
		return _connection;
	}

	/**
	 * Set only once the websocket handshake completes and reset when the channel goes inactive.
	 */
	private boolean isActive = false;
	/**
	 * The ping check task reads this flag and channelRead0 sets it; getPongMonitor hands out the
	 * same instance so another handler can also mark a pong.
	 */
	private PongMonitor _pongMonitor;

	BrilabexClientConnectionHandler(IClientConnection connection,
			NettyClientConnectionFactory.HandshakeCompletionNotifier notifier) {
		_connection = connection;
		_handshakeCompletionNotifier = notifier;
		_pongMonitor = new PongMonitor();
	}

	/**
	 * Clears this handler's reference to the Connection.
	 */
	void closeConnection() {
		// Only the reference is dropped and the channel stays open; a later channelInactive then
		// skips closeReceived because the connection is null.
		if (getConnection() != null) {
			_connection = null;
		}

	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof WebSocketClientProtocolHandler.ClientHandshakeStateEvent) {
			WebSocketClientProtocolHandler.ClientHandshakeStateEvent e = (WebSocketClientProtocolHandler.ClientHandshakeStateEvent) evt;
			if (e == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("[ClientHandler: {}] Client websocket handshake is complete", hashCode());
				}

				getHandshakeCompletionNotifier().signal();
				isActive = true;
			}
		} else if (evt instanceof IdleStateEvent) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("[ClientHandler: {}] Client has been idle, sending websocket ping with timeout {} ...",
						hashCode(), pingTimeout);
			}
			PingWebSocketFrame pingFrame = new PingWebSocketFrame();
			// Cleared before the ping is written so that only a frame read after this point counts
			// as the reply.
			_pongMonitor.setPongReceived(false);
			// If the ping cannot be written, the listener closes the channel instead of waiting
			// for the pong check.
			ctx.writeAndFlush(pingFrame).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);

			_logger.debug("[ClientHandler: {}] Cueing pong wait", hashCode());

			// The check runs on the channel's executor, which also runs channelRead0. Example:
			// with pingTimeout 5000 the check runs five seconds after the ping, and any frame read
			// in between keeps the connection open.
			ctx.executor().schedule(new Runnable() {

				@Override
				public void run() {
					if ( _pongMonitor.getPongReceived()) {
						_logger.debug("[ClientHandler: {}] PONG has been received", hashCode());
					} else {
						_logger.warn("[ClientHandler: {}] PONG not received", hashCode());
						try {
							_connection.close();
						} catch (Exception e) {
							_logger.debug("[ClientHandler: {}] Error closing connection", e);
						}

					}
				}
			}, pingTimeout, TimeUnit.MILLISECONDS);

			_pongMonitor.setPongReceived(false);
		} else if (evt instanceof SslHandshakeCompletionEvent) {
			SslHandshakeCompletionEvent e = (SslHandshakeCompletionEvent) evt;
			// A failed TLS handshake is only logged with its cause.
			if (e != SslHandshakeCompletionEvent.SUCCESS){
				_logger.warn("[ClientHandler: {}] SSLHandshake Exception, websocket not created: ", hashCode(), e.cause());
			}
		}


	}

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		Channel channel = ctx.channel();
		if (_logger.isDebugEnabled()) {
			_logger.debug("WebSocket Channel is connected [is open: {}]", channel.isOpen());
		}

		super.channelActive(ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		if (_logger.isTraceEnabled()) {
			_logger.trace("[ClientHandler: {}] WebSocket Channel is inactive, firing closeReceived on Connection",
					hashCode());
		}
		// Both checks are needed: channels that never finished the handshake, and handlers whose
		// connection was cleared by closeConnection, do not report a close.
		if (isActive && getConnection() != null) {
			getConnection().closeReceived();
		}

		isActive = false;
		super.channelInactive(ctx);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext context, WebSocketFrame message) throws Exception {
		if (message instanceof BinaryWebSocketFrame) {
			BinaryWebSocketFrame binaryMessage = (BinaryWebSocketFrame)message;

			ByteBuf rawMessage = binaryMessage.content();

			BrilabexMessage decodedMessage = null;

			int size = rawMessage.readableBytes();
			byte[] buffer = null;
			// Buffers without a backing array are read into a new array, which moves the reader
			// index. Heap buffers are copied out of their backing array starting at the reader
			// index instead.
			if (!rawMessage.hasArray()) {
				buffer = new byte[size];
				rawMessage.readBytes(buffer);
			} else {
				// Example: arrayOffset 16, readerIndex 4 and 10 readable bytes copy array
				// positions 20 through 29, and the reader index stays where it was.
				int offset = rawMessage.arrayOffset() + rawMessage.readerIndex();
				buffer = Arrays.copyOfRange(rawMessage.array(), offset, offset + size);
			}

			decodedMessage = BrilabexMessageFactory.fromBinary(buffer);

			if (_logger.isTraceEnabled()) {
				_logger.trace("[ClientHandler: {}] Brilabex Message received on websocket connection {}", hashCode(), decodedMessage);
			}

			getConnection().messageReceived(decodedMessage);
		} else if (message instanceof CloseWebSocketFrame) {
			if (_logger.isTraceEnabled()) {
				_logger.trace("[ClientHandler: {}] CloseWebSocket message received on websocket", hashCode());
			}
		} else {
			_logger.warn("unsupported WebSocketFrame [frame: {}], ignoring", message.toString());
		}
		// Every frame that reaches this method counts as a pong, whether it is binary, close or
		// unsupported.
		_logger.trace("Channel Read interpreted as PONG");
		_pongMonitor.setPongReceived(true);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// The exception is only logged; nothing here closes the channel.
		_logger.error("WebSocket exception caught!, closing connection!", cause);
	}

	public PongMonitor getPongMonitor() {
		return _pongMonitor;
	}

}
