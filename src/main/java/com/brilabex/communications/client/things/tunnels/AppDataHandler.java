/*
 * Relays bytes read from the local application connection to the platform as Base64 text. When the
 * app connection becomes active, it opens a second client connection to the tunnel's platform URI
 * and registers the app channel with the tunnel. Each read is cut into chunks of at most chunkSize
 * bytes. Every chunk is encoded and sent by a task on one single-thread executor, so chunks reach
 * the tunnel in read order, and closing the app connection queues the tunnel close behind those
 * pending writes.
 */
package com.brilabex.communications.client.things.tunnels;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppDataHandler extends SimpleChannelInboundHandler<ByteBuf> {

    private static final Logger logger = LoggerFactory.getLogger(AppDataHandler.class);

    /**
     * One thread runs every WriteTask and the final close task, so chunks go out one at a time in
     * read order and the close runs only after them.
     */
    private ExecutorService writeExecutor;
    private Tunnel          tunnel;
    /**
     * Bootstrap for the platform connection, created in channelActive; the close task queued by
     * channelInactive shuts down its event loop group, so it relies on channelActive having run
     * first.
     */
    private Bootstrap       bootstrap;

    public AppDataHandler(Tunnel tunnel) {
        this.tunnel = tunnel;
        this.writeExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        logger.info("Connection from application app established. Attempting to open websocket to platform.");
        this.bootstrap = new Bootstrap();
        final WebsocketInitializer initer = new WebsocketInitializer(tunnel);
        this.bootstrap.channel(NioSocketChannel.class).handler(initer);
        // Each app connection gets its own two-thread event loop group, which the close task later
        // shuts down.
        this.bootstrap.group(new NioEventLoopGroup(2));
        // Blocks this event loop thread for up to the startup timeout; the result of await is not
        // looked at here, and writes instead wait on the tunnel's ready latch.
        this.bootstrap.connect(tunnel.getURI().getHost(), tunnel.getURI().getPort()).await(tunnel.getStartupTimeout(),
                TimeUnit.MILLISECONDS);
        // Counts down the tunnel's ready latch, which writes in both directions wait on together
        // with the platform channel.
        tunnel.setAppChannel(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        logger.info("Connection to client app has closed. Closing tunnel.");
        // The tunnel closes on writeExecutor, after the chunks still queued have gone to the
        // platform.
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                tunnel.close();
                AppDataHandler.this.bootstrap.group().shutdownGracefully();
            }
        });
        // shutdown lets the queued writes and the close task finish but rejects any task submitted
        // afterwards.
        writeExecutor.shutdown();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // setErrorMessage also asks the tunnel to close, which takes effect only once its connect
        // count is used up.
        logger.error("An error occurred in the tunnel: " + cause.getMessage(), cause);
        tunnel.setErrorMessage("An error occurred in the tunnel: " + cause.getMessage());
    }

    @Override
    protected void channelRead0(final ChannelHandlerContext channelHandlerContext, ByteBuf buf) throws Exception {
        byte[] bytes = null;
        // Strictly greater, so a remainder of exactly chunkSize goes out below as the last chunk:
        // with chunkSize 1000, 2500 bytes give 1000, 1000 and 500, while 2000 bytes give 1000 and
        // 1000.
        while (buf.readableBytes() > tunnel.getChunkSize()) {
            bytes = new byte[tunnel.getChunkSize()];
            buf.readBytes(bytes);
            WriteTask task = new WriteTask(bytes);
            this.writeExecutor.execute(task);
        }

        // Copies what is left, possibly zero bytes, into an array the task owns;
        // SimpleChannelInboundHandler releases the buffer after this method returns, so the task
        // must not keep it.
        bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        WriteTask task = new WriteTask(bytes);
        this.writeExecutor.execute(task);
    }

    public class WriteTask implements Runnable {
        final byte[] buf;

        public WriteTask(byte[] buf) {
            this.buf = buf;
        }

        @Override
        public void run() {
            final String text = Base64.encodeBytes(buf);

            if (logger.isTraceEnabled()) {
                logger.trace("Writing " + buf.length + " bytes (" + text.length() + " chars) to application. CRC32: "
                        + Tunnel.crc(buf) + "\n    Base64 encoded message: " + text);
            }
            // writeToPlatform blocks this executor thread until the tunnel is ready and the frame
            // is written; a failure becomes a tunnel error, which also asks the tunnel to close.
            try {
                AppDataHandler.this.tunnel.writeToPlatform(text);
            } catch (Exception e) {
                logger.error("Failed to write to platform", e);
                AppDataHandler.this.tunnel.setErrorMessage("Write to tunnel endpoint failed.");
            }
        }
    }

}
