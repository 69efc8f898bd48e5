/*
 * Takes control frames out of the stream before the next handler sees them. Close frames close the
 * channel when handleCloseFrames is set, pings are answered with a pong carrying the same payload,
 * and pongs set the given PongMonitor's flag instead of being passed on. All other frames go to
 * the next handler.
 */
package com.brilabex.communications.client.connection.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrilabexWebSocketClientProtocolHandler extends WebSocketClientProtocolHandler {

    private static final Logger logger = LoggerFactory.getLogger(BrilabexWebSocketClientProtocolHandler.class);
    private PongMonitor _pongMonitor;
    private boolean _handleCloseFrames;


    public BrilabexWebSocketClientProtocolHandler(WebSocketClientHandshaker handshaker,
                                                   boolean handleCloseFrames, PongMonitor pongMonitor) {
        super(handshaker, handleCloseFrames);
        _pongMonitor = pongMonitor;
        _handleCloseFrames = handleCloseFrames;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, WebSocketFrame frame, List<Object> out) throws Exception {
        if (this._handleCloseFrames && frame instanceof CloseWebSocketFrame) {
            ctx.close();
        } else if (frame instanceof PingWebSocketFrame) {
            // The outgoing pong reuses the payload, so it needs an extra reference; the base
            // decoder releases the incoming frame once decode returns.
            frame.content().retain();
            ctx.channel().writeAndFlush(new PongWebSocketFrame(frame.content()));
        } else if (frame instanceof PongWebSocketFrame) {
            logger.trace("TW-WebsocketClientProtocolHandler -- Received PONG");
            _pongMonitor.setPongReceived(true);
        } else {
            // Retained for the same reason, so the frame stays valid for the next handler after
            // the release that follows decode.
            out.add(frame.retain());
        }
    }
}
