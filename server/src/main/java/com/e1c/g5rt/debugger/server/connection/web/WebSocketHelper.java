/*
 * Adds a WebSocket encoder and decoder pair to a channel pipeline, choosing protobuf or JSON from
 * the request's "format" query parameter and defaulting to protobuf.
 */
package com.e1c.g5rt.debugger.server.connection.web;

import com.e1c.g5rt.debugger.core.netty.WebSocketJsonMessageDecoder;
import com.e1c.g5rt.debugger.core.netty.WebSocketJsonMessageEncoder;
import com.e1c.g5rt.debugger.core.netty.WebSocketProtobufMessageDecoder;
import com.e1c.g5rt.debugger.core.netty.WebSocketProtobufMessageEncoder;
import com.e1c.g5rt.debugger.server.ServerLoggerFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.QueryStringDecoder;

import org.slf4j.Logger;

public final class WebSocketHelper {

    private static final Logger LOGGER = ServerLoggerFactory.getLogger();

    private static final String MESSAGE_FORMAT_QUERY_KEY = "format"; //$NON-NLS-1$

    private static final String PROTOBUF_FORMAT = "protobuf"; //$NON-NLS-1$
    private static final String JSON_FORMAT = "json"; //$NON-NLS-1$

    /**
     * The value is matched exactly and is case-sensitive, so format=JSON is rejected. An
     * IllegalArgumentException carrying the rejected value is thrown, and the pipeline is left
     * unchanged in that case.
     */
    static void upgradeContextToWebSockets(QueryStringDecoder queryStringDecoder, ChannelHandlerContext context) {

        String messageFormat = PROTOBUF_FORMAT; // default
        if (queryStringDecoder.parameters().containsKey(MESSAGE_FORMAT_QUERY_KEY)) {
            messageFormat = queryStringDecoder.parameters().get(MESSAGE_FORMAT_QUERY_KEY).get(0);
        }

        switch (messageFormat) {
            case PROTOBUF_FORMAT:
                // Both codecs go to the pipeline tail, so any handler added afterwards sits behind
                // them and sees decoded messages.
                context.pipeline().addLast(new WebSocketProtobufMessageEncoder());
                context.pipeline().addLast(new WebSocketProtobufMessageDecoder());
                break;
            case JSON_FORMAT:
                context.pipeline().addLast(new WebSocketJsonMessageEncoder());
                context.pipeline().addLast(new WebSocketJsonMessageDecoder());
                break;
            default:
                LOGGER.warn("bad messageFormat."); //$NON-NLS-1$
                throw new IllegalArgumentException(messageFormat);
        }
    }

    /**
     * Static-only helper; not instantiated.
     */
    private WebSocketHelper() {
    }
}
