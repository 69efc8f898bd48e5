/*
 * Part of the stand-in for the platform server (see StubServer): one WebSocket pipe of an edge
 * client, as the SDK's IConnection, so the SDK's own endpoint classes send over it.
 */
package com.brilabex.stub;

import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;

public class StubConnection implements IConnection {

	private final Channel _channel;
	private String _id;

	public StubConnection(Channel channel) {
		_channel = channel;
		_id = channel.id().asShortText();
	}

	@Override
	public void setId(String id) {
		_id = id;
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public void setCommunicationEndpoint(CommunicationEndpoint endpoint) {
	}

	@Override
	public boolean isConnected() {
		return _channel.isActive();
	}

	@Override
	public void close() {
		_channel.close();
	}

	@Override
	public void sendTextMessage(String message) throws Exception {
		throw new UnsupportedOperationException("The protocol is binary");
	}

	@Override
	public void sendBinaryMessage(FastByteArrayOutputStream message) {
		sendBinaryMessage(message.toByteArray());
	}

	@Override
	public void sendBinaryMessage(byte[] message) {
		_channel.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(message)));
	}

	@Override
	public void ping() {
		_channel.writeAndFlush(new PingWebSocketFrame());
	}

	@Override
	public void isCertificateValid() {
	}
}
