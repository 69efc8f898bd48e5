/*
 * Builds and manages Netty WebSocket client connections, with optional TLS, HTTP proxy,
 * compression, idle detection and certificate-field requirements. The nested Builder collects
 * settings, and the private constructor turns them into one shared Bootstrap (NIO event loop
 * group, socket channel type, connect timeout, pooled allocator), an optional dispatching executor
 * group and an ordered map of certificate requirements. Each createConnection call installs a
 * fresh ChannelPipelineInitializer on that Bootstrap, starts the connect, then blocks on a
 * HandshakeCompletionNotifier until the connection handler signals or the connect timeout passes.
 * The initializer picks an SSLEngine by a fixed order of checks and lays out the handler chain.
 * close() shuts down the dispatching group before the I/O group and waits for each.
 */
package com.brilabex.communications.client.connection.netty;

import com.brilabex.communications.client.IPasswordCallback;
import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.client.connection.IClientConnectionFactory;
import com.brilabex.communications.client.proxy.ProxyConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NettyClientConnectionFactory implements IClientConnectionFactory {
	private final static Logger _logger = LoggerFactory.getLogger(NettyClientConnectionFactory.class);
	/**
	 * Static, so thread numbers keep rising across every factory instance in the JVM and names
	 * such as NettyClient-NIO-3 do not repeat.
	 */
	private static AtomicInteger _lastNioThreadFactoryID = new AtomicInteger();
    private static AtomicInteger _lastDispatcherThreadFactoryID = new AtomicInteger();

	/**
	 * Fluent settings holder: each setter returns this. The boxed setters ignore null and keep the
	 * current default, and build() copies the values into a new factory.
	 */
	public static class Builder {
		/**
		 * 8*60 = 480; the pipeline's idle timer counts in seconds.
		 */
		private int _idlePingRate = 8*60; // 8 minutes
		/**
		 * Milliseconds; the factory uses it both as the TCP connect timeout and as the limit on
		 * waiting for the WebSocket handshake.
		 */
		private int _connectTimeout = 10000; //10 secs
		/**
		 * Milliseconds; passed to the connection handler and the pipeline initializer.
		 */
		private int _pingTimeout = 10000; //10 secs
		/**
		 * Bytes; caps both the handshaker's maximum frame payload and the size of a message
		 * reassembled by WebSocketFrameAggregator.
		 */
		private int _maxMessageSize = 8192;
		/**
		 * Number of threads in the NioEventLoopGroup that the constructor creates.
		 */
		private int _ioThreadCount = 1;
		/**
		 * Zero, or any value not above zero, creates no dispatching group, so the connection
		 * handler runs on the I/O threads.
		 */
		private int _dispatchingThreadCount = 0; //disabled
		private boolean _useOIO = false;
		
		private String subjectCN;
		private String subjectO;
		private String subjectOU;
		private String issuerCN;
		private String issuerO;
		private String issuerOU;
		
		private String _proxyHostName = null;
		private Integer _proxyPort = null;
		private String _proxyUsername = null;
		private IPasswordCallback _proxyPasswordCallback = null;
		
		private boolean _compressionEnabled = true;
		
		private AndroidKeystoreFactory _androidKeyStoreFactory;
		private AndroidTruststoreFactory _androidTrustStoreFactory;		
		
		public AndroidKeystoreFactory getAndroidKeyStoreFactory() {
			return _androidKeyStoreFactory;
		}
		public Builder setAndroidKeyStoreFactory(AndroidKeystoreFactory _androidKeyStoreFactory) {
			this._androidKeyStoreFactory = _androidKeyStoreFactory;
			return this;
		}
		
		public AndroidTruststoreFactory getAndroidTrustStoreFactory() {
			return _androidTrustStoreFactory;
		}
		
		public Builder setAndroidTrustStoreFactory(AndroidTruststoreFactory _androidTrustStoreFactory) {
			this._androidTrustStoreFactory = _androidTrustStoreFactory;
			return this;
		}
		
		public int getIdlePingRate() {
			return _idlePingRate;
		}
		
		public int getMaxMessageSize() {
			return _maxMessageSize;
		}
		
		public int getConnectTimeout() {
			return _connectTimeout;
		}
		
		public int getPingTimeout() 
		{
			return _pingTimeout;
		}
		
		public int getIoThreadCount() {
			return _ioThreadCount;
		}
		
		public int getDispatchingThreadCount() {
			return _dispatchingThreadCount;
		}
		
		public boolean getCompressionStatus() {
		    
		    return _compressionEnabled;
		}
		
		public boolean useOIO() {
			return _useOIO;
		}
		
		/**
		 * A null argument leaves the flag unchanged; the other boxed setters follow the same rule.
		 */
		public Builder useOIO(Boolean value) {
			if(value != null) {
				_useOIO = value;
			}
			return this;
		}
		
		public Builder setIdlePingRate(Integer value) {
			if(value != null) {
				_idlePingRate = value;
			}
			return this;
		}
		
		public Builder setConnectTimeout(Integer value) {
			if(value != null) {
				_connectTimeout = value;
			}
			return this;
		}
		
		/**
		 * True when at least one subject or issuer field is non-null and non-empty; the
		 * constructor builds the requirements map only in that case.
		 */
		protected boolean hasX509Requirements()
		{
			return (
						(subjectCN != null && !subjectCN.isEmpty()) ||
						(subjectO  != null && !subjectO.isEmpty())   || 
						(subjectOU != null && !subjectOU.isEmpty()) || 
						(issuerCN  != null && !issuerCN.isEmpty()) || 
						(issuerO   != null && !issuerO.isEmpty())   || 
						(issuerOU  != null && !issuerOU.isEmpty()) 
					);
		}
		
		/**
		 * Passing null removes this requirement again; the requirement setters have no null guard,
		 * unlike the numeric setters.
		 */
		public Builder requireSubjectCN(String subjectCN) {
			this.subjectCN = subjectCN;
			return this;
		}
		
		public Builder requireSubjectO(String subjectO) {
			this.subjectO = subjectO;
			return this;
		}
		
		public Builder requireSubjectOU(String subjectOU) {
			this.subjectOU = subjectOU;
			return this;
		}
		
		public Builder requireIssuerCN(String issuerCN) {
			this.issuerCN = issuerCN;
			return this;
		}
		
		public Builder requireIssuerO(String issuerO) {
			this.issuerO = issuerO;
			return this;
		}
		
		public Builder requireIssuerOU(String issuerOU) {
			this.issuerOU = issuerOU;
			return this;
		}

        public Builder setPingTimeout(Integer value) 
        {
            if(value != null) {
                _pingTimeout = value;
            }
            return this;
        }
		
		public Builder setMaxMessageSize(Integer value) {
			if(value != null) {
				_maxMessageSize = value;
			}
			return this;
		}
		
		public Builder setIoThreadCount(Integer value) {
			if(value != null) {
				_ioThreadCount = value;
			}
			return this;
		}
		
		public Builder setDispatchingThreadCount(Integer value) {
			if(value != null) {
				_dispatchingThreadCount = value;
			}
			return this;
		}
		
		/**
		 * Replaces only host and port; a username and password callback set earlier through the
		 * four-argument overload stay in place.
		 */
		public Builder useHttpProxy(String hostName, Integer port) {
			_proxyHostName = hostName;
			_proxyPort = port;
			return this;
		}
		
		public Builder useHttpProxy(String hostName, Integer port, String username, IPasswordCallback passwordCallback) {
			_proxyHostName = hostName;
			_proxyPort = port;
			_proxyUsername = username;
			_proxyPasswordCallback = passwordCallback;
			return this;
		}
		
		public Builder compressionEnabled(Boolean value) {
		    if(value != null) {
                _compressionEnabled = value;
            }
		   return this;
		}
		
		/**
		 * Each call builds a separate factory with its own event loop group, so every built
		 * factory needs its own close().
		 */
		public NettyClientConnectionFactory build() {
			return new NettyClientConnectionFactory(this);
		}
	}
		
	/**
	 * Factory-level copies of the builder values, read on every createConnection call.
	 */
	private int _connectTimeout = 10000; //10 secs
	protected void setConnectTimeout(int value) {
		_connectTimeout = value;
	}
	public int getConnectTimeout() {
		return _connectTimeout;
	}
	
    private int _pingTimeout = 10000; //10 secs
    protected void setPingTimeout(int value) 
    {
        _pingTimeout = value;
    }
    public int getPingTimeout() 
    {
        return _pingTimeout;
    }
	
	private int _maxMessageSize = 8192;
	protected void setMaxMessageSize(int value) {
		_maxMessageSize = value;
	}
	protected int getMaxMessageSize() {
		return _maxMessageSize;
	}
		
	/**
	 * A single Bootstrap serves every connection from this factory; group, channel type and
	 * options are set once in the constructor, while the handler is swapped on each
	 * createConnection call.
	 */
	private Bootstrap _bootstrap = null;
	private String proxyHostName;
	private Integer proxyPort;
	private String proxyUsername;
	private IPasswordCallback proxyPasswordCallback;
	private boolean _compressionEnabled;
	private AndroidKeystoreFactory _androidKeyStoreFactory;
	private AndroidTruststoreFactory _androidTrustStoreFactory;
	
	protected Bootstrap getBootstrap() {
		return _bootstrap;
	}
	
	protected void setBootstrap(Bootstrap value) {
		_bootstrap = value;
	}
	
	/**
	 * Null means dispatching is off; dispatchingIsEnabled() and close() both test this field.
	 */
	private DefaultEventExecutorGroup _dispatchingExecutor = null;
	protected void setDispatchingExecutorGroup(DefaultEventExecutorGroup value) {
		_dispatchingExecutor = value;
	}
	protected DefaultEventExecutorGroup getDispatchingExecutorGroup() {
		return _dispatchingExecutor;
	}
	protected boolean dispatchingIsEnabled() {
		return getDispatchingExecutorGroup() != null;
	}
	
	/**
	 * Insertion-ordered map from keys such as "subjectCN" to required values, or null for no
	 * requirement. createConnection reads it on every call, so setX509Requirements affects only
	 * connections created after it.
	 */
	protected Map<String, String> x509Requirements = null;
	public void setX509Requirements(Map<String, String> x509Requirements)
	{
		this.x509Requirements = x509Requirements;
	}
	
	private NettyClientConnectionFactory(Builder builder) {
		_bootstrap = new Bootstrap();
		proxyHostName = builder._proxyHostName;
		proxyPort = builder._proxyPort;
		proxyUsername = builder._proxyUsername;
		proxyPasswordCallback = builder._proxyPasswordCallback;
		this.setPingTimeout(builder.getPingTimeout());
		this.setConnectTimeout(builder.getConnectTimeout());
		this.setMaxMessageSize(builder.getMaxMessageSize());
		
		// The thread factory names threads NettyClient-NIO-n and makes them daemon threads, so
		// they do not keep the JVM running.
		NioEventLoopGroup nioWorkerGroup = new NioEventLoopGroup(builder.getIoThreadCount(), new NettyNioThreadFactory());
		this.getBootstrap().group(nioWorkerGroup);
		this.getBootstrap().channel(NioSocketChannel.class);
		
		// A positive count creates the executor group; otherwise the field stays null.
		if(builder.getDispatchingThreadCount() > 0) {
			DefaultEventExecutorGroup dispatchingExecutor = new DefaultEventExecutorGroup(builder.getDispatchingThreadCount(), null);
			this.setDispatchingExecutorGroup(dispatchingExecutor);
		}
		
		// Bounds only the TCP connect here; createConnection reuses the same value as the
		// handshake wait limit.
		getBootstrap().option(ChannelOption.CONNECT_TIMEOUT_MILLIS, this.getConnectTimeout());
		getBootstrap().option( ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT ); // pooled buffer allocator
		
		// The builder check ignores empty strings but the copies below test only for null, so with
		// subjectCN "" and issuerO "X" the map holds both entries, one of them empty.
		if(builder.hasX509Requirements())
		{
			this.x509Requirements = new LinkedHashMap<String, String>();
			if(builder.subjectCN != null)
			{
				this.x509Requirements.put("subjectCN", builder.subjectCN);
			}
			if(builder.subjectO != null)
			{
				this.x509Requirements.put("subjectO", builder.subjectO);
			}
			if(builder.subjectOU != null)
			{
				this.x509Requirements.put("subjectOU", builder.subjectOU);
			}
			if(builder.issuerCN != null)
			{
				this.x509Requirements.put("issuerCN", builder.issuerCN);
			}
			if(builder.issuerO != null)
			{
				this.x509Requirements.put("issuerO", builder.issuerO);
			}
			if(builder.issuerOU != null)
			{
				this.x509Requirements.put("issuerOU", builder.issuerOU);
			}
		}
		else
		{
			this.x509Requirements = null;
		}
		
		this._compressionEnabled = builder._compressionEnabled;
		this._androidKeyStoreFactory = builder._androidKeyStoreFactory;
		this._androidTrustStoreFactory = builder._androidTrustStoreFactory;
	}
	
	
	/**
	 * Creates the connection object and its handler, builds proxy settings from the URI host and
	 * port, installs a pipeline initializer for this call, connects, and waits for the handshake
	 * signal. The channel is attached to the connection only after that wait returns; on any
	 * exception both handler and channel are closed and the exception is rethrown.
	 */
	@Override
	public IClientConnection createConnection(String id, URI serverUri, Integer idlePingRate, boolean ignoreSSLErrors) throws Exception 
	{
		ChannelFuture channelFuture = null;
		NettyClientConnection connection = new NettyClientConnection(id);
		HandshakeCompletionNotifier notifier = new HandshakeCompletionNotifier();
		// The handler gets the notifier so it can release the await below once the WebSocket
		// handshake has finished.
		BrilabexClientConnectionHandler connectionHandler = new BrilabexClientConnectionHandler(connection, notifier);
		
		connectionHandler.setPingTimeout(this.getPingTimeout());

        // Target host and port come from the URI, and proxy settings from the builder; the
        // initializer later asks this object whether a proxy is in use.
        ProxyConfig proxyConfig = new ProxyConfig(serverUri.getHost(), serverUri.getPort(), proxyHostName, proxyPort, proxyUsername, proxyPasswordCallback);

		try {
			ChannelPipelineInitializer pipelineInitializer = new ChannelPipelineInitializer(
					this.getBootstrap(),
					serverUri, 
					connectionHandler, 
					this.getMaxMessageSize(), 
					idlePingRate, 
					this.getPingTimeout(),
					ignoreSSLErrors,
					this.getDispatchingExecutorGroup(),
					proxyConfig,
					x509Requirements,
					_compressionEnabled
			);
			
			// Installs this call's initializer so the channel created by the connect below gets a
			// pipeline built with these parameters.
			this.getBootstrap().handler(pipelineInitializer);
			
			// Start the connection attempt.
			channelFuture = this.getBootstrap().connect(serverUri.getHost(), serverUri.getPort());
			
			// Wait for the handshake to complete
			notifier.await(this.getConnectTimeout(), TimeUnit.MILLISECONDS);
			
			// Reached only after await returned without a timeout, so the handshake has been
			// signalled when the channel is handed to the connection.
			Channel channel = channelFuture.channel();
			connection.setWebSocket(channel);
			
			return connection;
		}
		catch(Exception x) {
	        // A timeout, an interrupt or a failed connect all land here, and the half-built
	        // connection is torn down before the caller sees the error.
	        _logger.error("Exception occurred while connecting to server", x);
		    connectionHandler.closeConnection();
		    if(channelFuture != null)
		    {
			    final Channel channel = channelFuture.channel();
			    if(channel != null)
			    {
	                // Logs the channel state before closing it, so a timeout can be told apart
	                // from a channel that never became active.
	                _logger.info("forcing underlying tcp channel closed [is open: {}, is active: {}]", channel.isOpen(), channel.isActive());
			        channel.close();
			    }
		    }
		    else
		    {
                _logger.warn("Skipping Channel close of null ChannelFuture");
		    }
			// Rethrows the original exception, so callers see a TimeoutException,
			// InterruptedException or I/O error unchanged.
			throw x;
		}
	}
		
	@Override
	public void close() throws InterruptedException {
		if(_logger.isInfoEnabled()) {
			_logger.info("{} - STOPPING", this.getClass().getSimpleName());
		}
				
		if(this.dispatchingIsEnabled()) {
			Future<?> executorFuture = this.getDispatchingExecutorGroup().shutdownGracefully();
			executorFuture.sync();
		}
		
		// group() returns the NioEventLoopGroup created in the constructor.
		Future<?> clientGroupFuture = this.getBootstrap().group().shutdownGracefully();
		// Wait for all requests to stop, then terminate.
		clientGroupFuture.sync();

		if(_logger.isInfoEnabled()) {			
			_logger.info("{} - OFF", this.getClass().getSimpleName());
		}		
	}
	
	public boolean hasX509Requirements() {
		return x509Requirements != null;
	}
	
	/**
	 * True when either the Android keystore factory or the truststore factory was set.
	 */
	public boolean hasAndroidCertificateRequirements() {
		if(this._androidTrustStoreFactory == null && this._androidKeyStoreFactory == null) {
			return false;
		}
		return true;
	}

	/**
	 * Builds a TLS engine from the Android store factories. Key managers come from
	 * getAndroidKeyManagerFactory, which returns null when no keystore factory is set. Trust
	 * managers come from the custom truststore, optionally merged with the system CA store.
	 */
	private SSLEngine createAndroidSSLEngine(String host, int port) throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException, UnrecoverableKeyException, KeyManagementException {
		KeyManagerFactory keyManagerFactory = this.getAndroidKeyManagerFactory();
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		if(this._androidTrustStoreFactory != null) {
			KeyStore truststore = null;
			// Falls back to the platform default store type when the factory gives none.
			String trustStoreType = KeyStore.getDefaultType();
			if(this._androidTrustStoreFactory.getStoreType() != null) {
				trustStoreType = this._androidTrustStoreFactory.getStoreType();
			}
			truststore = KeyStore.getInstance(trustStoreType);
			InputStream inTrust = this._androidTrustStoreFactory.createStream();
			truststore.load(inTrust, this._androidTrustStoreFactory.getPassword());
			
			// The system store is loaded and merged only when the factory asks for it through
			// useSystemStore().
			KeyStore defaultCAs = KeyStore.getInstance("AndroidCAStore");
			if(this._androidTrustStoreFactory.useSystemStore() && defaultCAs != null) {
				// merge the system CA certificates into the trust store
					defaultCAs.load(null, null);
					Enumeration<String> keyAliases = defaultCAs.aliases();
					while(keyAliases.hasMoreElements()) {
						String alias = keyAliases.nextElement();
						Certificate cert = defaultCAs.getCertificate(alias);
						// Aliases already in the custom store win: if both stores hold an alias
						// such as "ca1", the custom certificate is kept and the system one is
						// skipped.
						if(!truststore.containsAlias(alias)) {
							truststore.setCertificateEntry(alias, cert);
						}
					}
			}
			
			trustManagerFactory.init(truststore);
		}
		
		SSLContext sslContext = SSLContext.getInstance("TLS");
		
		// With null key managers, SSLContext.init uses its default key managers, so no client
		// certificate comes from the Android keystore.
		KeyManager[] keyManagers = null;
		if(keyManagerFactory != null) {
			keyManagers = keyManagerFactory.getKeyManagers();
		}
		
		sslContext.init(
				keyManagers ,
				trustManagerFactory.getTrustManagers(),
				new SecureRandom()
		);
		// Host and port are given to the engine so hostname checks and session reuse have a peer
		// identity.
		return sslContext.createSSLEngine(host, port);
	}
	
	/**
	 * Returns null when no keystore factory is set; the callers check for null before asking for
	 * key managers. The same password opens the store and recovers the keys.
	 */
	private KeyManagerFactory getAndroidKeyManagerFactory() throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException, UnrecoverableKeyException {
		KeyManagerFactory keyManagerFactory = null;
		
		if(this._androidKeyStoreFactory != null) {
			keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			KeyStore keystore = null;
			String keyStoreType = KeyStore.getDefaultType();
			if(this._androidKeyStoreFactory.getStoreType() != null) {
				keyStoreType = this._androidKeyStoreFactory.getStoreType();
			}
			keystore = KeyStore.getInstance(keyStoreType);
			InputStream inKey = this._androidKeyStoreFactory.createStream();
			keystore.load(inKey, this._androidKeyStoreFactory.getPassword());
			keyManagerFactory.init(keystore, this._androidKeyStoreFactory.getPassword());
		}
		
		
		return keyManagerFactory;
	}
	
	
	/**
	 * Per-connection initializer that captures one call's settings and builds each new channel's
	 * pipeline. TLS is switched on in the constructor when the URI scheme starts with "wss".
	 */
	private class ChannelPipelineInitializer extends ChannelInitializer<SocketChannel> {
		private final Map<String, String> _x509Requirements;
		private boolean _compressionEnabled;
		
		public ChannelPipelineInitializer(Bootstrap bootstrap, URI serverUri, BrilabexClientConnectionHandler clientHandler, int maxMessageSize,  int idlePingRate, int pingTimeout, boolean ignoreSSLErrors, DefaultEventExecutorGroup dispatchingExecutor, ProxyConfig proxyConfig, Map<String, String> x509Requirements, boolean compressionEnabled) {
			this._bootstrap = bootstrap;
			this._serverUri = serverUri;
			this._idlePingRate = idlePingRate;
			this._maxMessageSize = maxMessageSize;
			this._connectionHandler = clientHandler;
			this._dispatchingExecutor = dispatchingExecutor;
			this._ignoreSSLErrors = ignoreSSLErrors;
			this._proxyConfig = proxyConfig;
            this._pongMonitor = clientHandler.getPongMonitor();
            this._x509Requirements = x509Requirements;
            this._compressionEnabled = compressionEnabled;
			
			// Lowercased first, so "WSS" and "wss" both enable TLS, while "ws" leaves it off.
			String scheme = this.getServerUri().getScheme().toLowerCase();
			
			if(scheme.startsWith("wss")) {
				this.useSSL(true);
			}	
		}
		
		private Bootstrap _bootstrap = null;
		private ProxyConfig _proxyConfig = null;
		public ProxyConfig getProxyConfig() {
			return _proxyConfig;
		}
		 
		private BrilabexClientConnectionHandler _connectionHandler = null;
		protected BrilabexClientConnectionHandler getConnectionHandler() {
			return _connectionHandler;
		}
		
		private boolean _useSSL = false;
		protected boolean useSSL() {
			return _useSSL;
		}
		protected void useSSL(boolean value) {
			_useSSL = value;
		}

		private boolean _ignoreSSLErrors = false;
		protected boolean ignoreSSLErrors() {
			return _ignoreSSLErrors;
		}
		protected void ignoreSSLErrors(boolean value) {
			_ignoreSSLErrors = value;
		}
		
		
		private URI _serverUri = null;
		protected URI getServerUri() {
			return _serverUri;
		}
		protected void setServerUri(URI value) {
			_serverUri = value;
		}
		
		private int _idlePingRate = 8*60;
		protected void setIdlePingRate(int value) {
			_idlePingRate = value;
		}
		protected int getIdlePingRate() {
			return _idlePingRate;
		}
		
        private int _pingTimeout = 10000; //has a default value in case not set
        private PongMonitor _pongMonitor;
        protected void setPingTimeout(int value) 
        {
            _pingTimeout = value;
        }
        protected int getPingTimeout() 
        {
            return _pingTimeout;
        }
		
		private int _maxMessageSize = 8192;
		protected void setMaxMessageSize(int value) {
			_maxMessageSize = value;
		}
		protected int getMaxMessageSize() {
			return _maxMessageSize;
		}
		
		private DefaultEventExecutorGroup _dispatchingExecutor = null;
		protected void setDispatchingExecutorGroup(DefaultEventExecutorGroup value) {
			_dispatchingExecutor = value;
		}
		protected DefaultEventExecutorGroup getDispatchingExecutorGroup() {
			return _dispatchingExecutor;
		}
		
		protected boolean dispatchingIsEnabled() {
			return this.getDispatchingExecutorGroup() != null;
		}
		
	    @Override
	    public void initChannel(SocketChannel channel) throws Exception {
	    	boolean handleCloseFrames = false;
	    	// Decides both where the SslHandler goes and whether a proxy handler is added.
	    	boolean useProxy = this._proxyConfig.useProxy();
	        ChannelPipeline pipeline = channel.pipeline();
	        // WebSocket version 13, no subprotocol, extensions allowed (which the compression
	        // handler relies on), no extra headers, and a maximum frame payload equal to
	        // maxMessageSize.
	        WebSocketClientHandshaker handshaker =  WebSocketClientHandshakerFactory.newHandshaker(this.getServerUri(), WebSocketVersion.V13, null, true, null, this.getMaxMessageSize());
	        
	        // With handleCloseFrames false, close frames are not consumed by the protocol handler
	        // and travel on up the pipeline.
	        BrilabexWebSocketClientProtocolHandler websocketHandler = new BrilabexWebSocketClientProtocolHandler(handshaker, handleCloseFrames, this._pongMonitor);
	        
	        SslHandler sslHandler = null;
	        if(this.useSSL()) {
	        	_logger.debug("initializing a secure websocket connection [ignore ssl errors: {}]", this.ignoreSSLErrors());
	        	SSLEngine sslEngine = null;
	        	
	            // Engine choice is tried in order: ignore-errors mode first, then the Android
	            // stores, then certificate-field requirements, then the JVM default context; only
	            // the first matching branch runs.
	            if(this.ignoreSSLErrors()) {
	                SSLContext sslContext = SSLContext.getInstance("SSL");
	                KeyManagerFactory keyManagerFactory = getAndroidKeyManagerFactory();
	                KeyManager[] keyManager = null;
	                if(keyManagerFactory == null) {
	                	keyManager = null;
	                }
	                else {
	                	keyManager = keyManagerFactory.getKeyManagers();
	                }
	                
	            	// In ignore-errors mode, field requirements are still enforced by a
	            	// NettyValidatingX509TrustManager that is given trustAllCerts and the
	            	// requirements map.
	            	if(NettyClientConnectionFactory.this.hasX509Requirements())
	            	{
	            		sslContext.init(keyManager, new TrustManager[] { new NettyValidatingX509TrustManager(NettyClientConnectionFactory.this.trustAllCerts, this._x509Requirements) }, new SecureRandom());
	            	}
	            	else
	            	{
		                sslContext.init(keyManager, NettyClientConnectionFactory.this.trustAllCerts, new SecureRandom());
	            	}
		            // Unlike the other branches, this engine is created without host and port.
		            sslEngine = sslContext.createSSLEngine();
	            }
	            else if(NettyClientConnectionFactory.this.hasAndroidCertificateRequirements()) {
	            	sslEngine = createAndroidSSLEngine(this.getServerUri().getHost(), this.getServerUri().getPort());
	            }
	            else if(NettyClientConnectionFactory.this.hasX509Requirements())
	            {
	                // A key manager from the Android keystore is used if one is configured;
	                // otherwise null keeps the context defaults.
	                SSLContext sslContext = SSLContext.getInstance("SSL");
	                KeyManagerFactory keyManagerFactory = getAndroidKeyManagerFactory();
	                KeyManager[] keyManager = null;
	                if(keyManagerFactory != null) {
	                	keyManager = keyManagerFactory.getKeyManagers();
	                }
	                // The validating manager is given the JVM default SSLContext and the
	                // requirements map.
	                sslContext.init(keyManager, new TrustManager[] { new NettyValidatingX509TrustManager(SSLContext.getDefault(), this._x509Requirements) }, new SecureRandom());
	                sslEngine = sslContext.createSSLEngine(this.getServerUri().getHost(), this.getServerUri().getPort());
	            }
	            else
	            {
	            	// Plain default TLS when no special trust or key setup is configured.
	            	sslEngine = SSLContext.getDefault().createSSLEngine(this.getServerUri().getHost(), this.getServerUri().getPort());
	            }
	        	
	            // Needed because SSLContext engines start in server mode; without it the client
	            // would wait for a ClientHello.
	            sslEngine.setUseClientMode(true);
	            // Endpoint identification is switched on for every branch except ignore-errors
	            // mode.
	            if(!this.ignoreSSLErrors()) {
	            	// The server's certificate must also name the host that was connected to.
	            	SSLParameters sslParameters = sslEngine.getSSLParameters();
	            	sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
	            	sslEngine.setSSLParameters(sslParameters);
	            }
	        	// The handshake timeout below is 600000 * 10 = 6,000,000 ms.
	        	sslHandler = new SslHandler(sslEngine);
	        	sslHandler.setHandshakeTimeoutMillis(600000 * 10); // 100 minutes
	        }
	        
	        // Without a proxy the SslHandler goes first, so everything after it is encrypted. With
	        // a proxy it is not placed here and is passed to NettyProxyHandler instead.
	        if(this.useSSL() && !useProxy){
	        	pipeline.addFirst("client-ssl-handler", sslHandler);
	        }

	        pipeline.addLast("http-client-codec", new HttpClientCodec());
	        // Aggregates HTTP messages such as the handshake response, up to 64000 bytes.
	        pipeline.addLast("http-aggregator", new HttpObjectAggregator(64000));
            // Added after the HTTP codec and before the WebSocket protocol handler, so it sees the
            // handshake HTTP messages.
            if(_compressionEnabled)
            {
                _logger.debug("Adding compression handler to pipeline");
                pipeline.addLast("client-compression-handler", WebSocketClientCompressionHandler.INSTANCE);
            }
	        
	        if(useProxy){
                _logger.debug("Adding proxy handler for proxy connection: " + this._proxyConfig.toString());
	            pipeline.addLast("http-proxy-handler", new NettyProxyHandler(this.getProxyConfig(), sslHandler));
	        }
	        
	        // Added after the codec, the optional compression handler and the optional proxy
	        // handler, so it receives decoded HTTP and WebSocket frames.
	        pipeline.addLast("websocket-client-protocol-handler", websocketHandler);
	        
	        // Joins fragmented frames into one message of at most maxMessageSize bytes.
	        pipeline.addLast("websocket-aggregator", new WebSocketFrameAggregator(this.getMaxMessageSize()));
	        
	        // Zero disables the reader-only and writer-only timers, leaving only the all-idle
	        // timer.
	        int idleWriterIdleTimeout = 0;
	        int idleReaderIdleTimeout = 0;
	        
	        // With a rate of 480, an IdleStateEvent fires after 480 seconds with no read or write;
	        // a rate of zero or less adds no idle handler.
	        if(this.getIdlePingRate() > 0) {
		        pipeline.addLast("client-idle-handler", new IdleStateHandler(idleReaderIdleTimeout, idleWriterIdleTimeout, this.getIdlePingRate(), TimeUnit.SECONDS));
	        }
	        
	        // With dispatching on, the handler is added unnamed under the executor group, so its
	        // callbacks run on the dispatcher threads rather than the NIO thread.
	        if(this.dispatchingIsEnabled()) {
	        	pipeline.addLast(this.getDispatchingExecutorGroup(), this.getConnectionHandler());
	        }
	        else {
	        	pipeline.addLast("client-connection-handler", this.getConnectionHandler());
	        }
	        
	        // Lists handler names in pipeline order, only when trace logging is on.
	        if(_logger.isTraceEnabled()) {
				Iterator<String> it = pipeline.toMap().keySet().iterator();
				int i = 0;
				while(it.hasNext()) {
					String handlerName = it.next();
					_logger.trace("ChannelHandler {}: {}", i++, handlerName);				
				}
	        }
	    }	
	}
	
	
	/**
	 * Provides a means for the calling thread to block until the websocket handshake completes.
	 *  
	 */
	class HandshakeCompletionNotifier {
		/**
		 * Records a signal that arrives before await starts, which a Condition alone would lose.
		 */
		private boolean signalled = false;
		private Condition completed = null;
		private ReentrantLock lock = null;
		/**
		 * Seconds; limits how long lock() waits to acquire the lock, separate from the handshake
		 * timeout passed to await.
		 */
		private int maxCompleteTime = 30;
				
		public HandshakeCompletionNotifier() {
			this.lock = new ReentrantLock();
			this.completed = this.lock.newCondition();
		}
		
		/**
		 * Returns at once if a signal was already recorded; otherwise waits on the condition up to
		 * the given timeout and throws TimeoutException if no signal came.
		 */
		public void await(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException {
			this.lock();
			try {
				// The || short-circuits, so the condition is awaited only when no signal was
				// recorded; Condition.await returns false when the time runs out.
				boolean complete = this.signalled || this.completed.await(timeout, unit);
				if(!complete) {
					throw new TimeoutException("timeout waiting for websocket handshake to complete");
				}
			}
			catch(InterruptedException x) {
				// Replaces the interrupt with one carrying a handshake-specific message.
				throw new InterruptedException("interrupt received while waiting for websocket handshake to complete");
			}
			finally {
				this.unlock();
			}
		}
		
		/**
		 * Sets the flag under the same lock before waking a waiter, so an await that starts later
		 * still sees completion.
		 */
		public void signal() throws TimeoutException, InterruptedException {
			this.lock();
			try {
				this.signalled = true;
				this.completed.signal();
			}
			finally {
				this.unlock();
			}
		}
		
		/**
		 * tryLock with a 30-second limit; failing to get the lock in time becomes a
		 * TimeoutException rather than an indefinite block.
		 */
		private void lock() throws TimeoutException, InterruptedException {
			boolean locked = false;
			
			locked = this.lock.tryLock(maxCompleteTime, TimeUnit.SECONDS);		
			if(!locked) {
				String errorMsg = String.format("WebSocket Handshake did not complete in [%d seconds]", maxCompleteTime);
				throw new TimeoutException(errorMsg);
			}
		}
		
		private void unlock() {
			this.lock.unlock();
		}
	}
	
	/**
	 * Builds the event loop threads, numbered from the shared static counter and marked as daemon
	 * threads.
	 */
	protected class NettyNioThreadFactory implements ThreadFactory {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
            thread.setName("NettyClient-NIO-" + Integer.toString(_lastNioThreadFactoryID.incrementAndGet()));
            thread.setDaemon(true);
            return thread;
		}
	}
	
	/**
	 * Same pattern as the NIO factory, using its own dispatcher counter and name prefix.
	 */
	class NettyDispatcherThreadFactory implements ThreadFactory {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
            thread.setName("NettyClient-Dispatcher-" + Integer.toString(_lastDispatcherThreadFactoryID.incrementAndGet()));
            thread.setDaemon(true);
            return thread;
		}
	}
	


	// Create a trust manager that does not validate anything
	TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
	    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			_logger.info("TRUST-ALL X509TrustManager.getAcceptedIssuers called");
	    	return new X509Certificate[] {};
	    }
	    public void checkClientTrusted(X509Certificate[] certs, String authType) {
			_logger.info("TRUST-ALL X509TrustManager.checkClientTrusted called[cert: {}, authType: {}]", certs[0].toString(), authType);
	    }
	    public void checkServerTrusted(X509Certificate[] certs, String authType) {
			Object[] logParams = {certs[0].getIssuerX500Principal().toString(), certs[0].getSubjectX500Principal().toString(), authType};
			_logger.info("TRUST-ALL X509TrustManager.checkServerTrusted called [issuer: {}, subject: {}, authType: {}]", logParams);
	    }
	}
	};
}
