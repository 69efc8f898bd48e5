/*
 * A STAND-IN for the platform server, which is not rebuilt here. It speaks the SDK's own
 * WebSocket protocol, with the SDK's own message, packet and endpoint classes, so that the SDK's
 * jobs can run on this machine: it authenticates the application key, keeps the properties and
 * events of things in memory, answers a few services, passes service calls made on its HTTP side
 * on to the edge client that holds the thing, and relays tunnels between a loopback peer port and
 * the edge. It is for tests and tries only.
 *
 * Start: StubServer <port> <appKey> [<PKCS12 key store> <password>]; with a key store it serves
 * wss:// instead of ws://.
 */
package com.brilabex.stub;

import com.brilabex.common.RESTAPIConstants.Characteristic;
import com.brilabex.common.RESTAPIConstants.Method;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.client.things.tunnels.TunnelManager;
import com.brilabex.communications.client.things.tunnels.WebsocketInitializer;
import com.brilabex.communications.common.endpoints.IEndpointContainer;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.messaging.BrilabexMessageFactory;
import com.brilabex.communications.common.messaging.RequestContext;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubServer implements IEndpointContainer {

	private static final Logger LOG = LoggerFactory.getLogger(StubServer.class);

	/** The pipes upgrade at /Brilabex/WS and the tunnels at TunnelManager.PATH, both below this path. */
	private static final String WS_ROOT = "/Brilabex";
	private static final int EDGE_TIMEOUT = 30000;

	private final int _requestedPort;
	private final String _appKey;
	private final SslContext _sslContext;
	private final Map<Integer, StubEndpoint> _sessions = new ConcurrentHashMap<Integer, StubEndpoint>();
	private final Map<String, Thing> _things = new ConcurrentHashMap<String, Thing>();
	private final Map<String, StubTunnel> _tunnels = new ConcurrentHashMap<String, StubTunnel>();
	private EventLoopGroup _group;
	private DefaultEventExecutorGroup _httpExecutor;
	private Channel _channel;

	/**
	 * A thing of the server: its property values and the events fired on it, in order.
	 */
	private static final class Thing {
		private final ValueCollection _properties = new ValueCollection();
		private final InfoTable _events = new InfoTable();

		private Thing() {
			_events.addField(new FieldDefinition("name", BaseTypes.STRING));
			_events.addField(new FieldDefinition("payload", BaseTypes.INFOTABLE));
		}
	}

	/**
	 * A server on 127.0.0.1; port 0 takes a free one.
	 */
	public StubServer(int port, String appKey) throws Exception {
		this(port, appKey, null, null);
	}

	/**
	 * A wss:// server whose certificate is the one in the PKCS12 key store.
	 */
	public StubServer(int port, String appKey, File keyStore, String password) throws Exception {
		_requestedPort = port;
		_appKey = appKey;
		_sslContext = keyStore == null ? null : SslContextBuilder.forServer(keyManagers(keyStore, password)).build();
	}

	private static KeyManagerFactory keyManagers(File keyStore, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, password.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(store, password.toCharArray());
		return factory;
	}

	public void start() throws InterruptedException {
		_group = new NioEventLoopGroup(2);
		_httpExecutor = new DefaultEventExecutorGroup(4);
		_channel = new ServerBootstrap().group(_group).channel(NioServerSocketChannel.class)
			.childHandler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel channel) {
					if (_sslContext != null) {
						channel.pipeline().addLast(_sslContext.newHandler(channel.alloc()));
					}
					channel.pipeline().addLast(new HttpServerCodec());
					channel.pipeline().addLast(new HttpObjectAggregator(1 << 20));
					channel.pipeline().addLast(new WebSocketServerProtocolHandler(WS_ROOT, null, true, 1 << 16, false, true));
					channel.pipeline().addLast(new PipeHandler());
					channel.pipeline().addLast(_httpExecutor, new HttpHandler());
				}
			})
			.bind("127.0.0.1", _requestedPort).sync().channel();
		LOG.info("Stub server listening on 127.0.0.1:{}", getPort());
	}

	public int getPort() {
		return ((InetSocketAddress)_channel.localAddress()).getPort();
	}

	public void stop() {
		_channel.close().syncUninterruptibly();
		_group.shutdownGracefully(0, 2, TimeUnit.SECONDS).syncUninterruptibly();
		_httpExecutor.shutdownGracefully(0, 2, TimeUnit.SECONDS);
	}

	@Override
	public void removeEndpoint(Integer id) {
		_sessions.remove(id);
	}

	void removeTunnel(String tid) {
		_tunnels.remove(tid);
	}

	/**
	 * Calls CompleteTunnel on the edge, off the event loop that the answer arrives on.
	 */
	void completeTunnel(final String tid) {
		_httpExecutor.execute(new Runnable() {
			@Override
			public void run() {
				ValueCollection parameters = new ValueCollection();
				parameters.put("tid", new StringPrimitive(tid));
				try {
					callEdge(TunnelManager.ThingName, "CompleteTunnel", parameters);
				}
				catch (Exception e) {
					LOG.warn("CompleteTunnel failed for {}", tid, e);
				}
			}
		});
	}

	/**
	 * Opens a tunnel: a loopback port for the peer, and StartTunnel on the edge with the
	 * application's host and port and any other StartTunnel parameters of the request.
	 */
	private ResponseMessage startTunnel(String tid, JSONObject request) throws Exception {
		StubTunnel tunnel = new StubTunnel(this, _group, tid, request.optInt("chunksize", 16384));
		_tunnels.put(tid, tunnel);
		JSONObject connection = new JSONObject().put("host", request.remove("host")).put("port", request.remove("port")).put("num_connects", 1);
		ValueCollection parameters = parameters(request.put("tid", tid).put("type", "tcp").put("connection", connection));
		ResponseMessage response = callEdge(TunnelManager.ThingName, "StartTunnel", parameters);
		if (response.getResponseContext().getResultCode().isError()) {
			tunnel.close();
			return response;
		}
		ValueCollection result = new ValueCollection();
		result.put("port", new IntegerPrimitive(tunnel.getPeerPort()));
		return new ResponseMessage(0, null, null, StatusCode.STATUS_SUCCESS, null, result.toInfoTable());
	}

	/**
	 * Service parameters from a JSON object, each value typed by its JSON form.
	 */
	private static ValueCollection parameters(JSONObject object) throws Exception {
		ValueCollection parameters = new ValueCollection();
		for (String name : object.keySet()) {
			parameters.put(name, BaseTypes.ConvertToPrimitiveForImport(object.get(name), BaseTypes.VARIANT, null));
		}
		return parameters;
	}

	/**
	 * Answers an edge request from the things in memory.
	 */
	ResponseMessage handle(APIRequestMessage request) {
		RequestContext context = request.getRequestContext();
		ValueCollection parameters = context.getParameters() == null ? new ValueCollection() : context.getParameters();
		Thing thing = _things.get(context.getEntityName());
		InfoTable result = null;
		StatusCode status = StatusCode.STATUS_SUCCESS;
		String message = null;

		if (thing == null && context.getMethod() != Method.GET) {
			_things.putIfAbsent(context.getEntityName(), new Thing());
			thing = _things.get(context.getEntityName());
		}
		if (thing == null) {
			status = StatusCode.STATUS_NOT_FOUND;
			message = "Thing not found: " + context.getEntityName();
		}
		else if (context.getCharacteristic() == Characteristic.Properties && context.getMethod() == Method.GET) {
			boolean all = "*".equals(context.getTarget());
			result = readProperties(thing, all ? null : List.of(context.getTarget()));
			if (!all && result.getFirstRow().isEmpty()) {
				status = StatusCode.STATUS_NOT_FOUND;
				message = "Property not found: " + context.getTarget();
			}
		}
		else if (context.getCharacteristic() == Characteristic.Properties && context.getMethod() == Method.PUT) {
			thing._properties.putAll(parameters);
		}
		else if (context.getCharacteristic() == Characteristic.Events && context.getMethod() == Method.POST) {
			ValueCollection event = new ValueCollection();
			event.put("name", new StringPrimitive(context.getTarget()));
			event.put("payload", new InfoTablePrimitive(parameters.toInfoTable()));
			synchronized (thing._events) {
				thing._events.addRow(event);
			}
		}
		else if (context.getCharacteristic() == Characteristic.Services && "GetNamedPropertyValues".equals(context.getTarget())) {
			List<String> names = new ArrayList<String>();
			for (ValueCollection row : ((InfoTable)parameters.getValue("propertyNames")).getRows()) {
				names.add(row.getStringValue("name"));
			}
			result = readProperties(thing, names);
		}
		else if (context.getCharacteristic() == Characteristic.Services
				&& ("UpdatePropertyValues".equals(context.getTarget()) || "UpdateSubscribedPropertyValues".equals(context.getTarget()))) {
			for (ValueCollection row : ((InfoTable)parameters.getValue("values")).getRows()) {
				thing._properties.put(row.getStringValue("name"), row.getPrimitive("value"));
			}
		}
		else {
			status = StatusCode.STATUS_NOT_FOUND;
			message = "Not found: " + context.getCharacteristic() + "/" + context.getTarget();
		}
		return new ResponseMessage(context.getRequestId(), context.getEndpointId(), context.getSessionId(), status, message, result);
	}

	/**
	 * A one-row table of the named properties, or of all of them for null.
	 */
	private static InfoTable readProperties(Thing thing, List<String> names) {
		ValueCollection values = new ValueCollection();
		for (Map.Entry<String, IPrimitiveType> property : thing._properties.entrySet()) {
			if (names == null || names.contains(property.getKey())) {
				values.put(property.getKey(), property.getValue());
			}
		}
		return values.toInfoTable();
	}

	/**
	 * Calls a service of a thing on the edge clients; the first answer other than not found is
	 * the result, else the last not found answer.
	 */
	ResponseMessage callEdge(String thingName, String service, ValueCollection parameters) throws Exception {
		ResponseMessage notFound = new ResponseMessage(0, null, null, StatusCode.STATUS_NOT_FOUND, "No edge client holds " + thingName, null);
		for (StubEndpoint endpoint : _sessions.values()) {
			APIRequestMessage request = new APIRequestMessage();
			RequestContext context = request.getRequestContext();
			context.setRequestId(UniqueID.globalCounter());
			context.setEndpointId(endpoint.getId());
			context.setSessionId(endpoint.getBrilabexSessionId());
			context.setMethod(Method.POST);
			context.setEntityType(BrilabexEntityTypes.Things);
			context.setEntityName(thingName);
			context.setCharacteristic(Characteristic.Services);
			context.setTarget(service);
			context.setParameters(parameters);
			ResponseMessage response = endpoint.sendRequest(request, EDGE_TIMEOUT);
			if (response.getResponseContext().getResultCode() != StatusCode.STATUS_NOT_FOUND) {
				return response;
			}
			notFound = response;
		}
		return notFound;
	}

	/**
	 * The edge side of one WebSocket: a pipe of a session, whose first message must authenticate
	 * it, or the WebSocket of a tunnel, whose handshake names the tunnel and carries the key.
	 */
	private final class PipeHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
		private StubEndpoint _endpoint = null;
		private StubConnection _connection = null;
		private StubTunnel _tunnel = null;

		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
			if (event instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
				WebSocketServerProtocolHandler.HandshakeComplete handshake = (WebSocketServerProtocolHandler.HandshakeComplete)event;
				QueryStringDecoder uri = new QueryStringDecoder(handshake.requestUri());
				if (uri.path().equals(TunnelManager.PATH)) {
					_tunnel = uri.parameters().containsKey("tid") ? _tunnels.get(uri.parameters().get("tid").get(0)) : null;
					if (_tunnel == null || !_appKey.equals(handshake.requestHeaders().get(WebsocketInitializer.APP_KEY_HEADER))) {
						ctx.close();
						return;
					}
					_tunnel.setEdge(ctx.channel());
				}
			}
			super.userEventTriggered(ctx, event);
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
			if (_tunnel != null && frame instanceof TextWebSocketFrame) {
				_tunnel.toPeer(((TextWebSocketFrame)frame).text());
				return;
			}
			if (!(frame instanceof BinaryWebSocketFrame)) {
				return;
			}
			BrilabexMessage message = BrilabexMessageFactory.fromBinary(ByteBufUtil.getBytes(frame.content()));
			if (message instanceof AuthRequestMessage) {
				authenticate(ctx.channel(), (AuthRequestMessage)message);
			}
			else if (_endpoint != null) {
				_endpoint.messageReceived(message);
			}
			else {
				ctx.close();
			}
		}

		/**
		 * A right key opens a session, or joins the one the request names.
		 */
		private void authenticate(Channel channel, AuthRequestMessage auth) throws Exception {
			RequestContext context = auth.getRequestContext();
			StubEndpoint endpoint = null;
			if (_appKey.equals(context.getAppKey())) {
				endpoint = context.getSessionId() == null ? new StubEndpoint(StubServer.this) : _sessions.get(context.getSessionId());
			}
			StubConnection connection = new StubConnection(channel);
			if (endpoint == null) {
				new ResponseMessage(context.getRequestId(), null, null, StatusCode.STATUS_UNAUTHORIZED, "Invalid application key", null)
					.writeContent(connection);
				channel.close();
				return;
			}
			_sessions.put(endpoint.getId(), endpoint);
			endpoint.registerConnection(connection);
			_endpoint = endpoint;
			_connection = connection;
			new ResponseMessage(context.getRequestId(), endpoint.getId(), endpoint.getBrilabexSessionId(), StatusCode.STATUS_SUCCESS, null, null)
				.writeContent(connection);
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			if (_endpoint != null) {
				_endpoint.unregisterConnection(_connection);
			}
			if (_tunnel != null) {
				_tunnel.close();
			}
			super.channelInactive(ctx);
		}
	}

	/**
	 * The HTTP side: GET /Things/name/Properties and /Events read what the edge wrote, POST
	 * /Things/name/Services/service with a JSON object of parameters calls the edge, and POST
	 * /Tunnels/tid with the application's host and port opens a tunnel and answers its peer port.
	 */
	private final class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
			String[] path = request.uri().split("\\?")[0].split("/");
			String content = request.content().toString(StandardCharsets.UTF_8);
			JSONObject json = content.isEmpty() ? new JSONObject() : new JSONObject(content);
			HttpResponseStatus status = HttpResponseStatus.NOT_FOUND;
			String body = "";
			ResponseMessage edgeResponse = null;
			Thing thing = path.length == 4 && "Things".equals(path[1]) ? _things.get(path[2]) : null;
			if (request.method() == HttpMethod.GET && thing != null && "Properties".equals(path[3])) {
				status = HttpResponseStatus.OK;
				body = JSONUtilities.writeInfoTableToString(readProperties(thing, null));
			}
			else if (request.method() == HttpMethod.GET && thing != null && "Events".equals(path[3])) {
				status = HttpResponseStatus.OK;
				synchronized (thing._events) {
					body = JSONUtilities.writeInfoTableToString(thing._events);
				}
			}
			else if (request.method() == HttpMethod.POST && path.length == 5 && "Things".equals(path[1]) && "Services".equals(path[3])) {
				edgeResponse = callEdge(path[2], path[4], parameters(json));
			}
			else if (request.method() == HttpMethod.POST && path.length == 3 && "Tunnels".equals(path[1])) {
				edgeResponse = startTunnel(path[2], json);
			}
			if (edgeResponse != null) {
				status = HttpResponseStatus.valueOf(edgeResponse.getResponseContext().getResultCode().httpCode());
				InfoTable result = edgeResponse.getResponseContext().getResult();
				body = result != null ? JSONUtilities.writeInfoTableToString(result) : String.valueOf(edgeResponse.getResponseContext().getResultMessage());
			}
			FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
				Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
			response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json");
			response.headers().set(HttpHeaderNames.CONNECTION, "close");
			response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
			ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(Integer.parseInt(args[0]), args[1],
			args.length > 3 ? new File(args[2]) : null, args.length > 3 ? args[3] : null);
		server.start();
		server._channel.closeFuture().sync();
	}
}
