/*
 * Inbound Netty handler that turns each binary WebSocket frame into a Protocol.Message. Text
 * frames pass on untouched, so it can share a pipeline with the JSON decoder.
 */
package com.e1c.g5rt.debugger.core.netty;

import com.e1c.g5rt.debugger.core.Protocol;
import com.google.protobuf.InvalidProtocolBufferException;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.util.List;

/**
 * Reads a {@link Protocol.Message} from the protobuf bytes of a binary WebSocket frame.
 */
public final class WebSocketProtobufMessageDecoder extends MessageToMessageDecoder<BinaryWebSocketFrame> {

    @Override
    protected void decode(ChannelHandlerContext context, BinaryWebSocketFrame frame, List<Object> out)
            throws InvalidProtocolBufferException {
        // nioBuffer views the readable bytes without copying, and parsing finishes before the base
        // class releases the frame.
        out.add(Protocol.Message.parseFrom(frame.content().nioBuffer()));
    }
}
