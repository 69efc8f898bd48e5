/*
 * Part of the stand-in for the platform server (see StubServer): one tunnel. It listens on a
 * loopback port for a peer and relays the peer's bytes to the edge's tunnel WebSocket as Base64
 * text frames, and the edge's frames back to the peer. Closing the peer completes the tunnel on
 * the edge.
 */
package com.brilabex.stub;

import com.brilabex.communications.client.things.tunnels.Base64;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class StubTunnel {

	private final StubServer _server;
	private final String _tid;
	private final int _chunkSize;
	private final Channel _listener;
	private final List<String> _pending = new ArrayList<String>();
	private Channel _peer = null;
	private Channel _edge = null;
	private boolean _closed = false;

	public StubTunnel(StubServer server, EventLoopGroup group, String tid, int chunkSize) throws InterruptedException {
		_server = server;
		_tid = tid;
		_chunkSize = chunkSize;
		_listener = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
			.childHandler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel channel) {
					channel.pipeline().addLast(new PeerHandler());
				}
			})
			.bind("127.0.0.1", 0).sync().channel();
	}

	public int getPeerPort() {
		return ((InetSocketAddress)_listener.localAddress()).getPort();
	}

	/**
	 * The edge's tunnel WebSocket has opened; what the peer sent before is passed on now.
	 */
	synchronized void setEdge(Channel edge) {
		_edge = edge;
		for (String text : _pending) {
			_edge.writeAndFlush(new TextWebSocketFrame(text));
		}
		_pending.clear();
	}

	private synchronized void toEdge(String text) {
		if (_edge == null) {
			_pending.add(text);
		}
		else {
			_edge.writeAndFlush(new TextWebSocketFrame(text));
		}
	}

	void toPeer(String text) throws Exception {
		if (_peer != null) {
			_peer.writeAndFlush(Unpooled.wrappedBuffer(Base64.decode(text)));
		}
	}

	/**
	 * Ends the tunnel on this side: closes the peer, the edge WebSocket and the listener.
	 */
	synchronized void close() {
		if (!_closed) {
			_closed = true;
			_listener.close();
			if (_peer != null) {
				_peer.close();
			}
			if (_edge != null) {
				_edge.close();
			}
			_server.removeTunnel(_tid);
		}
	}

	private final class PeerHandler extends SimpleChannelInboundHandler<ByteBuf> {
		@Override
		public void channelActive(ChannelHandlerContext ctx) {
			_peer = ctx.channel();
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, ByteBuf data) {
			while (data.isReadable()) {
				toEdge(Base64.encodeBytes(ByteBufUtil.getBytes(data.readSlice(Math.min(_chunkSize, data.readableBytes())))));
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) {
			if (!_closed) {
				_server.completeTunnel(_tid);
			}
			close();
		}
	}
}
