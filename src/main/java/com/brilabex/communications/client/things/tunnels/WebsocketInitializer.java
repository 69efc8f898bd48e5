package com.brilabex.communications.client.things.tunnels;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.net.URI;

/**
 * Sets up the tunnel's WebSocket to the platform: TLS for wss, the HTTP codec, optional
 * compression, the WebSocket handshake for the tunnel's path naming the tunnel id and carrying the
 * application key, and the handler of the platform's data.
 */
public class WebsocketInitializer extends ChannelInitializer<SocketChannel> {

	/** The handshake header that carries the application key. */
	public static final String APP_KEY_HEADER = "appKey";

	private final Tunnel _tunnel;

	public WebsocketInitializer(Tunnel tunnel) {
		_tunnel = tunnel;
	}

	@Override
	protected void initChannel(SocketChannel channel) throws Exception {
		URI platform = _tunnel.getURI();
		// Keeps the platform's scheme, host and port, but replaces the path and the query with the
		// tunnel path and "tid=" plus the tunnel id.
		URI uri = new URI(platform.getScheme(), null, platform.getHost(), platform.getPort(), _tunnel.getPath(),
			"tid=" + _tunnel.gettID(), null);
		ChannelPipeline pipeline = channel.pipeline();

		if ("wss".equalsIgnoreCase(platform.getScheme())) {
			SslContextBuilder ssl = SslContextBuilder.forClient();
			if (_tunnel.isIgnoreSSLErrors()) {
				ssl.trustManager(InsecureTrustManagerFactory.INSTANCE);
			}
			else {
				ssl.endpointIdentificationAlgorithm("HTTPS");
			}
			// TLS goes first so every later handler sees plain bytes. The host and port name the
			// peer for the TLS session.
			pipeline.addLast("client-ssl-handler", ssl.build().newHandler(channel.alloc(), platform.getHost(), platform.getPort()));
		}
		pipeline.addLast("http-client-codec", new HttpClientCodec());
		// Aggregates the handshake response, up to 8192 bytes of content.
		pipeline.addLast("http-aggregator", new HttpObjectAggregator(8192));
		if (_tunnel.isCompressionEnabled()) {
			// Added before the protocol handler so it can take part in the handshake. The true
			// flag passed to the handshaker below allows extensions.
			pipeline.addLast("client-compression-handler", WebSocketClientCompressionHandler.INSTANCE);
		}

		HttpHeaders headers = new DefaultHttpHeaders();
		headers.add(APP_KEY_HEADER, String.valueOf(_tunnel.getSecurityClaims().getSecret()));
		// A frame holds one chunk of data as Base64 text.
		int maxFrameSize = 4 * ((_tunnel.getChunkSize() + 2) / 3);
		// The frame limit rounds up to whole 4-character Base64 groups: a chunk size of 8192 gives
		// 4 * 2731 = 10924.
		pipeline.addLast("websocket-client-protocol-handler", new WebSocketClientProtocolHandler(
			WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, true, headers, maxFrameSize)));
		// Added last, so it receives the frames that the protocol handler passes on after the
		// handshake.
		pipeline.addLast("platform-data-handler", new PlatformDataHandler(_tunnel));
	}
}
