/*
 * Receives websocket frames from the platform, decodes text frames from Base64 and writes the
 * bytes to the application channel through the tunnel. The writes run on one single-thread
 * executor, so they keep the order in which frames arrived. Handshake completion registers the
 * websocket with the tunnel, which together with the app channel opens the latch those writes wait
 * on. A close frame from the server, or this channel going inactive, closes the tunnel.
 */
package com.brilabex.communications.client.things.tunnels;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformDataHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

    private static final Logger logger       = LoggerFactory.getLogger(PlatformDataHandler.class);
    /**
     * Set once the websocket handshake completes and read through isReady.
     */
    private boolean             isReady;
    /**
     * A single thread keeps writes to the app in frame order; shutdownNow in channelInactive drops
     * any that have not yet run.
     */
    private ExecutorService     writeExecutor;
    private Tunnel              tunnel;

    public PlatformDataHandler(Tunnel tunnel) {
        this.tunnel = tunnel;
        this.isReady = false;
        this.writeExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Channel channel = ctx.channel();
        logger.debug("Platform websocket channel is connected. open: " + channel.isOpen());
        super.channelActive(ctx);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
        // Frames other than text and close, such as binary or ping frames, are ignored here.
        if (frame instanceof TextWebSocketFrame) {
            TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
            // The text is copied into a String before returning, because
            // SimpleChannelInboundHandler releases the frame after channelRead0.
            String message = textFrame.text();

            WriteTask task = new WriteTask(message);

            writeExecutor.execute(task);
        } else if (frame instanceof CloseWebSocketFrame) {
            logger.info("Close request received from server. Closing tunnel.");
            // Uses plain close(), so the tunnel stays up while connect attempts remain.
            tunnel.close();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        logger.info("Platform channel has been closed. Closing tunnel.");
        tunnel.close();
        // shutdownNow interrupts a running write and discards queued ones, so data still waiting
        // for the app is lost once the platform channel closes.
        writeExecutor.shutdownNow();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error("An error occurred in the tunnel: " + cause.getMessage(), cause);
        tunnel.setErrorMessage("An error occurred in the tunnel: " + cause.getMessage());
    }

    public class WriteTask implements Runnable {
        final String message;

        public WriteTask(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            try {
                // An IOException from decoding is reported by the first catch as a decode failure.
                final byte[] bytes = Base64.decode(message);

                if (logger.isTraceEnabled()) {
                    logger.trace("Writing " + bytes.length + " bytes (" + message.length()
                            + " chars) to Platform. CRC32: " + Tunnel.crc(bytes) + "\n    Base64 encoded message: "
                            + message);
                }
                // Blocks this executor thread until the tunnel is ready and the bytes are flushed
                // to the app.
                tunnel.writeToApp(bytes);
            } catch (IOException e) {
                logger.error("Could not decode message from server.", e);
                tunnel.setErrorMessage("Could not decode data from server.");
            } catch (TunnelException e) {
                logger.error("Exception while writing to client.", e);
                tunnel.setErrorMessage(e.getMessage());
            } catch (Exception e) {
                logger.error("Exception while writing to client.", e);
                tunnel.setErrorMessage(e.getMessage());
            }
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
        // Only handshake completion is acted on; other user events are not passed further down the
        // pipeline.
        if (event == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
            isReady = true;
            // Registers the websocket, which counts down the tunnel's ready latch and fires the
            // listener's onOpen.
            tunnel.setPlatformChannel(ctx.channel());
            logger.info("Connection to platform established.");
        }
    }

    public boolean isReady() {
        return this.isReady;
    }

}
