/*
 * Pairs a local TCP connection to an application with a websocket to the platform and relays data
 * between them. Construction connects to the application at host and port through a bootstrap
 * whose pipeline holds an AppDataHandler. That handler opens the platform websocket and registers
 * the app channel, and the platform handler registers the websocket once its handshake completes.
 * A latch with a count of two gates writeToPlatform and writeToApp, so both directions wait up to
 * startupTimeout until both channels are registered. Handler errors arrive through
 * setErrorMessage, which notifies the listener and then asks to close; close tears down at most
 * once, and only when forced or when numConnects is zero.
 */
package com.brilabex.communications.client.things.tunnels;

import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.IPasswordCallback;
import com.brilabex.communications.client.connection.netty.NettyClientConnection;
import com.brilabex.communications.common.security.PeriodicCertificateValidation;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tunnel {

    private static final Logger            logger           = LoggerFactory.getLogger(Tunnel.class);

    /**
     * Identity of the tunnel; equals and hashCode use only this field.
     */
    private String                         tID;
    private String                         proto;
    private String                         path;
    private String                         host;
    private int                            port;
    private int                            readTimeout;
    private int                            idleTimeout;
    /**
     * Largest number of bytes AppDataHandler puts into one Base64 frame.
     */
    private int                            chunkSize;
    private boolean                        ignoreSSLErrors;

    private IPasswordCallback              securityClaims;

    private Bootstrap                      bootstrap;
    private Channel                        appChannel;
    private Channel                        platformChannel;
    /**
     * Starts with no permits; close releases one, so anything waiting on it proceeds once the
     * tunnel has closed.
     */
    private Semaphore                      isDone;
    /**
     * Opens after two countDown calls, normally one for the app channel and one for the platform
     * channel; both write methods wait on it.
     */
    private CountDownLatch                 readyCountdown;
    private boolean                        isAppConnected;
    private TunnelListener                 tunnelListener;
    private String                         errorMsg;
    /**
     * Wall-clock deadline in milliseconds for the app to connect, checked by the TimeoutThread
     * started in bind.
     */
    private long                           startupExpiration;
    /**
     * Set under close's lock so the teardown runs at most once.
     */
    private boolean                        closed           = false;
    /**
     * Millisecond time of the last write in either direction; created only after connect returns.
     */
    private AtomicLong                     lastActive;

    private int                            connectTimeout;
    private URI                            platformURI;
    /**
     * Connects that may still happen before a non-forced close takes effect; the constructor takes
     * one off after its own connect.
     */
    private int                            numConnects;
    private boolean                        isCompressionEnabled;

    private int                            startupTimeout;

    public static final int PING_RATE          = 50000;
    public static final int STARTUP_TIMEOUT    = 90000;

    /**
     * Events passed to notifyListener, each mapped to one TunnelListener callback.
     */
    private static enum TunnelEvent {
        BOUND, OPEN, CLOSE, ERROR
    };

    public Tunnel(final String proto, final String host, final int port, final String path,
            ClientConfigurator platformConfig, final String tID, final int startupTimeout, final int idleTimeout,
            final int readTimeout, final int chunkSize, int numConnects) throws Exception {

        this.proto = proto;
        this.host = host;
        this.path = path;
        this.port = port;
        this.tID = tID;
        this.platformURI = platformConfig.toUri();
        this.connectTimeout = platformConfig.getConnectTimeout();
        this.chunkSize = chunkSize;
        this.startupTimeout = startupTimeout;
        this.readTimeout = readTimeout;
        this.idleTimeout = idleTimeout;
        this.securityClaims = platformConfig.getSecurityClaims();
        this.ignoreSSLErrors = platformConfig.ignoreSSLErrors();
        this.numConnects = numConnects;
        this.isCompressionEnabled = platformConfig.isCompressionEnabled();
        this.isDone = new Semaphore(0);
        this.readyCountdown = new CountDownLatch(2);
        // Example: a tunnel built at time T with startupTimeout 90000 gets a deadline of T + 90000
        // ms.
        this.startupExpiration = System.currentTimeMillis() + this.startupTimeout;
        this.isAppConnected = false;
        this.appChannel = null;
        this.platformChannel = null;

        try {
            // The boolean result is not used; readiness is tracked through the ready latch
            // instead.
            this.connect();
            this.lastActive = new AtomicLong(System.currentTimeMillis());
        } catch (final InterruptedException e) {
            throw new TunnelException("Connection interrupted", e);
        }
        logger.info("Initialized new " + this);
        // Taken off after the first connect: a tunnel built with numConnects 1 holds 0, so a plain
        // close() tears it down, while one built with 2 holds 1 and a plain close() only logs.
        this.numConnects--;
    }

    public boolean connect() throws InterruptedException {
        // Replaces any earlier bootstrap; close and bind use whichever one is current.
        bootstrap = new Bootstrap();
        bootstrap.group(new NioEventLoopGroup(2));
        bootstrap.channel(NioSocketChannel.class);

        // The same handler instance is added to each channel this bootstrap creates.
        final AppDataHandler dh = new AppDataHandler(this);

        bootstrap.handler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) throws Exception {
                ch.pipeline().addLast(dh);
            }
        });

        // await returns true when the connect attempt finished within connectTimeout, whether it
        // succeeded or failed; it does not throw on a failed connect.
        final boolean isConn = bootstrap.connect(host, port).await(connectTimeout, TimeUnit.MILLISECONDS);
        logger.debug("Connected: " + isConn);
        return isConn;
    }

    public URI getPlatformURI() {
        return platformURI;
    }

    @Override
    public int hashCode() {
        return tID.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Tunnel other = (Tunnel) obj;
        // Two tunnels are equal when their tIDs are both null or are equal strings.
        if (tID == null) {
            if (other.tID != null) {
                return false;
            }
        } else if (!tID.equals(other.tID)) {
            return false;
        }
        return true;
    }

    public boolean hasError() {
        return null != errorMsg;
    }

    public String getErrorMessage() {
        // Returns an empty string rather than null when no error is set.
        return null == errorMsg ? "" : errorMsg;
    }

    public long getStartupExpiration() {
        return startupExpiration;
    }

    public boolean isClientConnected() {
        return isAppConnected;
    }

    /**
     * The latest message replaces any earlier one; the listener hears onError before the close
     * attempt, so hasError is already true inside that callback.
     */
    public void setErrorMessage(String msg) {
        logger.warn("Tunnel error called: " + msg);
        errorMsg = msg;
        this.notifyListener(TunnelEvent.ERROR);
        this.close();
    }

    public void close() {
        this.close(false);
    }

    /**
     * Synchronized so that callers on handler threads and the TimeoutThread cannot both run the
     * teardown.
     */
    public synchronized void close(boolean force) {
        logger.info("Tunnel close called.");
        // Calls made after a teardown, or while numConnects is not zero and force is false, only
        // log.
        if (!closed && (force || numConnects == 0)) {
            logger.info("Closing tunnel channels");
            this.closed = true;

            if (null != appChannel) {
                appChannel.close();
            }

            if (null != platformChannel) {
                // The platform is sent a normal-closure frame rather than having its channel
                // dropped, and this write is not waited on.
                CloseWebSocketFrame closeFrame = new CloseWebSocketFrame(NettyClientConnection.Constants.StatusCode_CloseNormal, "Client initiated close");
                platformChannel.writeAndFlush(closeFrame);
            }

            // This is the connect bootstrap's group; the platform connection's group is shut down
            // by AppDataHandler.
            final NioEventLoopGroup group = (NioEventLoopGroup) bootstrap.group();
            if ((null != group) && (!group.isShutdown()) && (!group.isShuttingDown())) {
                group.shutdownGracefully();
            }

            // Happens only once, because closed guards this whole block.
            isDone.release();
        } else {
            logger.debug("NumConnects remaining: " + numConnects);
        }
    }

    /**
     * Binds the current bootstrap to the given local port and blocks until the bind finishes.
     */
    public Future<Void> bind(int port) throws TunnelException, InterruptedException, ExecutionException {
        logger.info("Preparing to create local tunnel server bound to port " + port);

        ChannelFuture future = bootstrap.bind(new InetSocketAddress(port));
        future.addListener(new ChannelFutureListener() {

            @Override
            public void operationComplete(ChannelFuture channelFuture) throws Exception {
                if (channelFuture.isSuccess()) {
                    // Polls once a second until the app is marked connected or startupExpiration
                    // passes; on expiry it reports an error, which also tries to close.
                    new Thread("TimeoutThread") {

                        @Override
                        public void run() {
                            logger.info("TimeoutThread starting");

                            while (true) {
                                if (!isClientConnected()) { // Waiting for client to connect to tunnel
                                    if (getStartupExpiration() < System.currentTimeMillis()) {
                                        logger.info("TimeoutThread detected expired tunnel.");
                                        setErrorMessage("Timed out while waiting for client connection.");
                                        break;
                                    }
                                } else {
                                    // Connected
                                    break;
                                }
                                // Interrupts are swallowed, so only a connection or the expiry
                                // ends the loop.
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                            }

                            logger.info("TimeoutThread exiting");
                        }

                    }.start();

                    // Records the bound channel as the app channel, which marks the app as
                    // connected and counts down the ready latch.
                    Tunnel.this.setAppChannel(channelFuture.channel());
                }
            }

        });

        // Throws ExecutionException if the bind failed, in which case BOUND is not sent.
        future.get();

        notifyListener(TunnelEvent.BOUND);
        return future;
    }

    /**
     * Each call counts the latch down once, whatever channel is passed.
     */
    public void setAppChannel(Channel channel) {
        this.appChannel = channel;
        isAppConnected = true;
        this.readyCountdown.countDown();
    }

    public void setPlatformChannel(Channel channel) {
        this.platformChannel = channel;
        this.readyCountdown.countDown();

        notifyListener(TunnelEvent.OPEN);
    }

    public void setTunnelListener(TunnelListener listener) {
        tunnelListener = listener;
    }

    /**
     * Waits up to startupTimeout on every call; once both channels are registered the wait returns
     * at once.
     */
    public void writeToPlatform(String text) throws TunnelException {
        try {
            if (readyCountdown.await(startupTimeout, TimeUnit.MILLISECONDS)) {
                ChannelFuture f = platformChannel.writeAndFlush(new TextWebSocketFrame(text));
                // The activity time is stamped before waiting for the write to complete.
                lastActive.set(System.currentTimeMillis());
                // Blocks the caller's thread, normally a handler's single write thread, until the
                // frame is written; a failed write surfaces here as ExecutionException.
                f.get();
                if (!f.isSuccess()) {
                    logger.error("Failed to write to platform", f.cause());
                }
            } else {
                throw new TunnelException(
                        "Could not send data to the platform. Timed out waiting for tunnel to be established.");
            }
        } catch (InterruptedException ie) {
            logger.error("Failed to write to platform", ie);
            // Interrupts and write failures are turned into TunnelException, which the handlers
            // report as a tunnel error.
            throw new TunnelException("Thread interrupted while writing to platform.");
        } catch (ExecutionException e) {
            logger.error("Failed to write to platform", e);
            throw new TunnelException("Error occurred while writing to platform.");
        }
    }

    /**
     * Mirror of writeToPlatform for the app side; when the app channel is inactive or closed, the
     * bytes are dropped with no error.
     */
    public void writeToApp(final byte[] msg) throws TunnelException {
        try {
            if (readyCountdown.await(startupTimeout, TimeUnit.MILLISECONDS)) {
                // A channel that is not writable yet queues the bytes, and the write below waits for them.
                if (appChannel.isActive() && appChannel.isOpen()) {
                    // Wraps the array without copying it.
                    final ByteBuf buf = Unpooled.wrappedBuffer(msg);
                    final ChannelFuture f = appChannel.writeAndFlush(buf);
                    lastActive.set(System.currentTimeMillis());
                    f.get();
                    if (!f.isSuccess()) {
                        logger.error("Failed to write to client", f.cause());
                    }
                }

            } else {
                throw new TunnelException(
                        "Could not send data to the application. Timed out waiting for tunnel to be established.");
            }

        } catch (InterruptedException ie) {
            logger.error("Failed to write to client", ie);
            throw new TunnelException("Thread interrupted while writing to application.");
        } catch (ExecutionException e) {
            logger.error("Failed to write to client", e);
            throw new TunnelException("Error occurred while writing to application.");
        }
    }

    /**
     * Does nothing when no listener is set; callbacks run on the caller's thread.
     */
    private void notifyListener(TunnelEvent event) {
        if (tunnelListener != null) {
            if (event == TunnelEvent.BOUND) {
                tunnelListener.onBound(this);
            } else if (event == TunnelEvent.OPEN) {
                tunnelListener.onOpen(this);
            } else if (event == TunnelEvent.CLOSE) {
                tunnelListener.onClose(this);
            } else if (event == TunnelEvent.ERROR) {
                tunnelListener.onError(this);
            }
        }
    }

    /**
     * CRC-32 of the whole array as an unsigned 32-bit value held in a long; the handlers print it
     * in trace logs.
     */
    public static long crc(final byte[] buf) {
        final CRC32 crc = new CRC32();
        crc.update(buf);
        return crc.getValue();
    }

    public String getPath() {
        return path;
    }

    public String gettID() {
        return tID;
    }

    public String getProto() {
        return proto;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public IPasswordCallback getSecurityClaims() {
        return securityClaims;
    }

    public boolean isIgnoreSSLErrors() {
        return ignoreSSLErrors;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public URI getURI() {
        return platformURI;
    }

    /**
     * Returns the live counter rather than a copy, so callers see later updates and can change it.
     */
    public AtomicLong getLastActiveTime() {
        return lastActive;
    }

    public int getNumConnects() {
        return numConnects;
    }

    public boolean isCompressionEnabled() {
        return isCompressionEnabled;
    }

    public int getStartupTimeout() {
        return startupTimeout;
    }

    @Override
    public String toString() {
        return "Tunnel [tID=" + tID + ", proto=" + proto + ", path=" + path
                + ", host=" + host + ", port=" + port + ", startupTimeout="
                + startupTimeout + ", readTimeout=" + readTimeout
                + ", idleTimeout=" + idleTimeout + ", chunkSize=" + chunkSize
                + ", ignoreSSLErrors=" + ignoreSSLErrors + ", isDone="
                + isDone + ", isAppConnected=" + isAppConnected
                + ", errorMsg=" + errorMsg + ", startupExpiration="
                + startupExpiration + ", closed=" + closed + ", lastActive="
                + lastActive + ", connectTimeout=" + connectTimeout
                + ", platformURI=" + platformURI + ", numConnects="
                + numConnects + "]";
    }

    /**
     * Does nothing until the platform websocket is registered; after that, any validation failure
     * is thrown from PeriodicCertificateValidation.
     */
    public void isCertificateValid() throws Exception {
        if (null == this.platformChannel) {
            return;
        }
        logger.info("Validating Peer SSL Certificates for {}", this.toString());
        PeriodicCertificateValidation.validateSSLCertificates(this.platformChannel);
    }
}
