/*
 * Outbound Netty handler that turns each Protocol.Message written to the channel into a text
 * WebSocket frame; it is the counterpart of WebSocketJsonMessageDecoder.
 */
package com.e1c.g5rt.debugger.core.netty;

import com.e1c.g5rt.debugger.core.Protocol;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.List;

/**
 * Writes a {@link Protocol.Message} as a text WebSocket frame holding its protobuf JSON form.
 */
public final class WebSocketJsonMessageEncoder extends MessageToMessageEncoder<Protocol.Message> {

    @Override
    protected void encode(ChannelHandlerContext context, Protocol.Message message, List<Object> out)
            throws InvalidProtocolBufferException {
        // The default printer leaves out fields that hold default values, and the decoder restores
        // them as defaults.
        out.add(new TextWebSocketFrame(JsonFormat.printer().print(message)));
    }
}
