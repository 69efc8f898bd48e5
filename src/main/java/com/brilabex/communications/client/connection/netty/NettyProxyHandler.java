/*
 * A Netty duplex handler that tunnels a connection through an HTTP proxy before TLS starts. When
 * connect is called, it saves the real server address and connects to the proxy instead. When the
 * channel becomes active, it sends an HTTP CONNECT for the server rather than passing the event
 * on. After a 200 response, it rebuilds the head of the pipeline with an SSL handler and HTTP
 * client codecs. Only when the SSL handshake succeeds does it move to ProxyConnected and fire
 * channelActive, so later handlers see an active channel only after the tunnel and TLS are both
 * up.
 */
package com.brilabex.communications.client.connection.netty;

import com.brilabex.communications.client.proxy.ProxyAuthRequiredException;
import com.brilabex.communications.client.proxy.ProxyClient;
import com.brilabex.communications.client.proxy.ProxyConfig;
import com.brilabex.communications.client.proxy.ProxyConnectException;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.util.ReferenceCountUtil;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyProxyHandler extends ChannelDuplexHandler {
	private static final Logger LOG = LoggerFactory.getLogger(NettyProxyHandler.class);
	
	private ProxyConfig config;
	private ProxyClient client;
	
	private SslHandler sslHandler;
	
	private InetSocketAddress serverAddress;

	private InetSocketAddress proxyAddress;
	
	private enum State {
		Initialized,
		ProxyConnecting,
		ProxyConnected,
		Inactive,
		Error
	}
	/**
	 * Starts as Initialized, becomes ProxyConnecting in connect, ProxyConnected after a successful
	 * SSL handshake, and Inactive or Error on channel loss or a non-200 proxy reply.
	 */
	private State state;
	
	public NettyProxyHandler(ProxyConfig config, SslHandler sslHandler) {
		// Rejects any config for which useProxy() is false, so proxyAddress is always built from
		// the config's proxy host and port.
		if(!config.useProxy()) throw new IllegalArgumentException("Proxy config does not contain a valid host and port.");
		
		this.config = config;
		this.sslHandler = sslHandler;
		
		this.client = new ProxyClient(this.config);
		this.proxyAddress = new InetSocketAddress(this.config.getProxyHost(), this.config.getProxyPort());
		this.state = State.Initialized;
	}
	
	@Override
	public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress,
			ChannelPromise promise) throws Exception {
		
		LOG.info("Called: connect. {}", remoteAddress);
		if(!(remoteAddress instanceof InetSocketAddress)) {
			// Only InetSocketAddress targets are accepted, because sendProxyConnect needs a host
			// and port for the CONNECT line.
			throw new ProxyConnectException("Proxy on supports connections to IP addresses.");
		}
		
		if(config.isAuthenticating()) {
			// When authenticating, the proxy client is contacted first. A
			// ProxyAuthRequiredException is only logged with the auth type, and the connect goes
			// ahead.
			try {
				client.connect();
			} catch (ProxyAuthRequiredException e) {
				LOG.info("Proxy requires authentication. Type: {}", client.getAuthType());
			}
		}
		
		this.serverAddress = (InetSocketAddress) remoteAddress;
		
		this.state = State.ProxyConnecting;
		// The caller's promise is tied to the TCP connection to the proxy, not to the server.
		ctx.connect(proxyAddress, localAddress, promise);
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		LOG.info("Called: channelActive. Connected to: {}", ctx.channel().remoteAddress());
		
		// While connecting through the proxy, the active event is held back and fired later from
		// userEventTriggered once the SSL handshake succeeds.
		if(this.state == State.ProxyConnecting) {
			LOG.info("Sending proxy connect.");
			sendProxyConnect(ctx);
		} else {
			ctx.fireChannelActive();
		}
	}
	
	@Override
	public final void channelInactive(ChannelHandlerContext ctx) throws Exception {
		LOG.info("Called: channelInactive");
		setState(State.Inactive);
		ctx.fireChannelInactive();
	}
	
	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		LOG.info("Called: exceptionCaught. {}", cause);
		ctx.fireExceptionCaught(cause);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		LOG.info("Called: channelRead. {}", msg);
		// The state stays ProxyConnecting after a 200 reply until the SSL handshake completes, so
		// responses are consumed here until then.
		if(this.state == State.ProxyConnecting) {
			try {
				if(msg instanceof HttpResponse) {
					// An HttpResponse is cast to FullHttpResponse, so the pipeline must already
					// deliver aggregated responses here.
					FullHttpResponse resp = (FullHttpResponse) msg;
					if(resp.getStatus().code() == HttpResponseStatus.OK.code()) {
						LOG.info("Connected to proxy: {}. Beginning SSL handshake.", ctx.channel().remoteAddress());
						
						//not needed anymore
						ctx.pipeline().removeFirst();
						// removeFirst prepends nothing; the two calls drop whichever two handlers
						// are at the head of the pipeline.
						ctx.pipeline().removeFirst();
						
						//add client codecs
						ctx.pipeline().addFirst("http-aggregator", new HttpObjectAggregator(64000));
						// addFirst prepends, so after these calls (and the SSL handler below) the
						// head order is client-ssl-handler, http-client-codec, http-aggregator.
						ctx.pipeline().addFirst("http-client-codec", new HttpClientCodec());
						
						//begin SSL handshake
						if(sslHandler != null) {
							ctx.pipeline().addFirst("client-ssl-handler", sslHandler);
						} else {
							LOG.warn("Non HTTPS proxy connections are not supported.");
						}
					} else {
						setState(State.Error);
						LOG.error("Failed to connect to proxy with status {}.", resp.getStatus().code());
						throw new ProxyConnectException("Failed to connect to proxy.");
					}
				}
			} finally {
				// Every message read in this state is released and never forwarded, including ones
				// that are not HttpResponse.
				ReferenceCountUtil.release(msg);
			}
		} else {
			LOG.info("Message type: {}", msg.getClass());
			ctx.fireChannelRead(msg);
		} 
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		LOG.info("Called: channelReadComplete");
		// Until the tunnel and handshake are done, the event is not passed on and another read is
		// requested so the proxy reply and the handshake data keep arriving.
		if(this.state == State.ProxyConnected) {
			ctx.fireChannelReadComplete();
		} else {
			ctx.read();
		}
	}
	
	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
		LOG.info("Called: write. {}", msg);
		ctx.write(msg, promise);
	}

	@Override
	public final void flush(ChannelHandlerContext ctx) throws Exception {
		LOG.info("Called: flush.");		
		ctx.flush();
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		LOG.info("Called: userEventTriggered. {}", evt);
		if(evt instanceof SslHandshakeCompletionEvent) {
			SslHandshakeCompletionEvent e = (SslHandshakeCompletionEvent) evt;
			// Only a successful handshake changes state; the event itself is always forwarded
			// below.
			if(e == SslHandshakeCompletionEvent.SUCCESS) {
				setState(State.ProxyConnected);
				ctx.fireChannelActive();
			}
		}
		ctx.fireUserEventTriggered(evt);
	}

	private void sendProxyConnect(ChannelHandlerContext ctx) throws NoSuchAlgorithmException, UnsupportedEncodingException, URISyntaxException {
		final InetSocketAddress raddr = serverAddress;
	    final String rhost;

	    if (raddr.isUnresolved()) {
	        rhost = raddr.getHostString();
	    } else {
	        rhost = raddr.getAddress().getHostAddress();
	    }
	    
		FullHttpRequest req = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1 , HttpMethod.CONNECT, rhost + ':' + raddr.getPort(), Unpooled.EMPTY_BUFFER, false);
		HttpHeaders.setHost(req, config.getProxyHost());
		HttpHeaders.addHeader(req, "Proxy-Connection", "keep-alive");
		HttpHeaders.addHeader(req, "Connection", "keep-alive");
		HttpHeaders.addHeader(req, "Pragma", "no-cache");
		HttpHeaders.addHeader(req, "User-Agent", "BrilaBex Java SDK");
		
		if(config.isAuthenticating()) {
			// The Proxy-Authorization value comes from the ProxyClient, which connect() has
			// already contacted when authentication is on.
			HttpHeaders.addHeader(req, "Proxy-Authorization", client.getAuthHeaderValue());
		}
		
		ctx.writeAndFlush(req);
		LOG.trace("Created new proxy connect request: {}", req);
	}
	
	private void setState(State state) {
		LOG.debug("Changing state from {} to {}", this.state, state);
		this.state = state;
	}
}
