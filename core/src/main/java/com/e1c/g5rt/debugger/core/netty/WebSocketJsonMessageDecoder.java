/*
 * Inbound Netty handler that turns each text WebSocket frame into a Protocol.Message. Frames of
 * other types pass on to later handlers, and the base class releases each frame it decodes.
 */
package com.e1c.g5rt.debugger.core.netty;

import com.e1c.g5rt.debugger.core.Protocol;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.List;

/**
 * Reads a {@link Protocol.Message} from the protobuf JSON form in a text WebSocket frame.
 */
public final class WebSocketJsonMessageDecoder extends MessageToMessageDecoder<TextWebSocketFrame> {

    @Override
    protected void decode(ChannelHandlerContext context, TextWebSocketFrame frame, List<Object> out)
            throws InvalidProtocolBufferException {
        Protocol.Message.Builder builder = Protocol.Message.newBuilder();
        // JsonFormat's default parser rejects unknown fields, and the exception reaches the
        // pipeline wrapped in a DecoderException.
        JsonFormat.parser().merge(frame.text(), builder);
        out.add(builder.build());
    }
}
