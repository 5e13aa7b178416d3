/*
 * Outbound Netty handler that writes each Protocol.Message as one binary WebSocket frame; it is
 * the counterpart of WebSocketProtobufMessageDecoder.
 */
package com.e1c.g5rt.debugger.core.netty;

import com.e1c.g5rt.debugger.core.Protocol;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.util.List;

/**
 * Writes a {@link Protocol.Message} as a binary WebSocket frame holding its protobuf bytes.
 */
public final class WebSocketProtobufMessageEncoder extends MessageToMessageEncoder<Protocol.Message> {

    @Override
    protected void encode(ChannelHandlerContext context, Protocol.Message message, List<Object> out) {
        // No length prefix is added, unlike on the Java agent port, because a WebSocket frame
        // carries its own length.
        out.add(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(message.toByteArray())));
    }
}
