/*
 * Netty handler for the first message on a Java debug agent connection. A DebugAgentAttached
 * message naming a live session makes it replace itself in the pipeline with a
 * JavaDebugAgentMessageHandler for that session and hand the same message over. Any other first
 * message, or an unknown or inactive session, disconnects the channel.
 */
package com.e1c.g5rt.debugger.server.connection.common;

import com.e1c.g5rt.debugger.core.Protocol;
import com.e1c.g5rt.debugger.server.ISession;
import com.e1c.g5rt.debugger.server.ISessionManager;
import com.e1c.g5rt.debugger.server.ServerLoggerFactory;
import com.e1c.g5rt.debugger.server.internal.channelReaders.JavaDebugAgentMessageHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;

public final class JavaDebugAgentPipeline extends SimpleChannelInboundHandler<Protocol.Message> {

    private static final Logger LOGGER = ServerLoggerFactory.getLogger();
    private static final String LOGGER_PREFIX = "JPipeline: ";
    private final ISessionManager manager;

    public JavaDebugAgentPipeline(ISessionManager manager) {
        this.manager = manager;
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext context) {
        // Only logged while this handler is still installed, that is, before a valid attach
        // message replaced it.
        LOGGER.debug("{}Inner debug agent was disconnected before starting.", LOGGER_PREFIX);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.error("{}exception caught {}", LOGGER_PREFIX, cause);
        super.exceptionCaught(ctx, cause);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Protocol.Message message) throws Exception {
        LOGGER.trace("{}{}", LOGGER_PREFIX, message);
        if (message.getPayloadCase() == Protocol.Message.PayloadCase.DEBUGAGENTATTACHED) {
            ISession session = manager.getSession(message.getDebugAgentAttached().getSessionId());
            // Unknown ids resolve to NO_SESSION, whose empty id and false isActive both land here.
            if (session.getSessionId().isEmpty() || !session.isActive()) {
                LOGGER.debug("{}disconnecting due to obsolete session", LOGGER_PREFIX);
                context.channel().disconnect();
                return;
            }
            JavaDebugAgentMessageHandler handler = new JavaDebugAgentMessageHandler(session);
            // The swap happens before the direct call so later messages go to the new handler,
            // while this already consumed message is passed on explicitly.
            context.pipeline().remove(this);
            context.pipeline().addLast(handler);
            handler.channelRead(context, message);
        } else {
            LOGGER.warn("{}wrong first message from agent: {}", LOGGER_PREFIX, message);
            context.channel().disconnect();
        }
    }
}
