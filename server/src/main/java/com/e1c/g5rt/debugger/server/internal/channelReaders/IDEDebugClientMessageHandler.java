/*
 * Routes each protobuf message read from the IDE's channel into the session: an empty destination
 * id sends it to all agents, and any other value hands it to sendToTarget. Once the session is
 * inactive, messages are no longer forwarded. When the channel unregisters, the handler shuts the
 * whole session down, so losing the IDE connection ends the session.
 */
package com.e1c.g5rt.debugger.server.internal.channelReaders;

import com.e1c.g5rt.debugger.core.Protocol;
import com.e1c.g5rt.debugger.server.ISession;
import com.e1c.g5rt.debugger.server.ServerLoggerFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;

public final class IDEDebugClientMessageHandler extends SimpleChannelInboundHandler<Protocol.Message> {

    private static final Logger LOGGER = ServerLoggerFactory.getLogger();

    private final ISession session;

    public IDEDebugClientMessageHandler(ISession session) {
        this.session = session;
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext context) {
        session.shutdown(false);
        LOGGER.info("Channel to Debug Client (IDE) is unregistered: sessionId={}", session.getSessionId());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.error("Exception caught on channel to Debug Client (IDE), sessionId={}", session.getSessionId());
        LOGGER.error("Exception occurred", cause);
        // Passing the exception to the superclass lets later pipeline handlers, or Netty's tail
        // handler, deal with it after both log lines.
        super.exceptionCaught(ctx, cause);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Protocol.Message message) {
        LOGGER.trace("Channel read from Debug Client (IDE): message={}", message);
        // An inactive session drops the message without routing it and disconnects the IDE
        // channel.
        if (!session.isActive()) {
            LOGGER.debug("Session is not active, disconnecting: sessionId={}", session.getSessionId());
            context.channel().disconnect();
            return;
        }

        // An empty destination id, which is also protobuf's default for an unset string, marks a
        // broadcast. For example, destinationId "" reaches sendToAllAgents, while "a1" goes to
        // sendToTarget.
        if (message.getDestinationId().isEmpty()) {
            LOGGER.debug("Destination is empty. Sending message to all agents: message={}", message);
            session.sendToAllAgents(message);
        } else {
            LOGGER.debug("Sending message to destination target: destinationId={}", message.getDestinationId());
            session.sendToTarget(message);
        }
    }
}
