/*
 * Handles inbound messages on a Java debug agent's channel. When the agent announces itself, the
 * handler builds a JavaChannelContext and attaches it to the session. It forwards every message to
 * the IDE while the session is active, and it detaches the context after forwarding the agent's
 * detach message. The single mutable channelContext field links these steps, so an attach must
 * come before a detach on the same channel. If the channel goes away without a detach message,
 * channelUnregistered detaches the agent and tells the IDE on the server's behalf.
 */
package com.e1c.g5rt.debugger.server.internal.channelReaders;

import com.e1c.g5rt.debugger.core.Protocol;
import com.e1c.g5rt.debugger.server.IChannelOutput;
import com.e1c.g5rt.debugger.server.ISession;
import com.e1c.g5rt.debugger.server.ServerLoggerFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;

public final class JavaDebugAgentMessageHandler extends SimpleChannelInboundHandler<Protocol.Message> {

    private static final Logger LOGGER = ServerLoggerFactory.getLogger();

    private final ISession session;
    /**
     * Null until DebugAgentAttached arrives and again after DebugAgentDetached is handled. While
     * it is null, agentId() reports "unknown".
     */
    private JavaChannelContext channelContext;

    public JavaDebugAgentMessageHandler(ISession session) {
        this.session = session;
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        LOGGER.debug("channelRegistered called, agentId={}", agentId());
        super.channelRegistered(ctx);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext context) {
        LOGGER.debug("channelUnregistered called, agentId={}", agentId());
        // Skipped when the agent never attached or has already detached by message, since
        // removeContext clears this field.
        if (channelContext != null) {
            LOGGER.debug("detaching debug agent because channel to debug agent was unregistered");
            session.detachDebugAgent(channelContext);

            // The server-sent DebugAgentDetached lets the IDE learn of the agent's loss even
            // though the agent sent no detach message.
            session.sendToIDE(Protocol.Message.newBuilder().setSenderId(IChannelOutput.DEBUG_SERVER)
                    .setDebugAgentDetached(Protocol.DebugAgentDetached.newBuilder()
                            .setAgentId(channelContext.getAgentId())
                            .build())
                    .build());
        }
        LOGGER.debug("Debug agent id={} channel was unregistered. Session = {}", agentId(), session.getSessionId());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.error("exception caught called", cause);
        super.exceptionCaught(ctx, cause);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Protocol.Message message) {
        LOGGER.trace("channelRead0 called: message={}, agentId={}", message, agentId());
        try {
            if (message.getPayloadCase() == Protocol.Message.PayloadCase.DEBUGAGENTATTACHED) {
                LOGGER.trace("Got DebugAgentAttached. Initializing context. agentId={}", agentId());
                // Attach happens before the session check, so the agent is attached even if this
                // message is then dropped and the channel disconnected.
                initContext(context, message);
            }

            if (!session.isActive()) {
                context.channel().disconnect();
                return;
            }

            LOGGER.debug("Message from agent is forwarded to IDE. message={}", message);
            session.sendToIDE(message);

            if (message.getPayloadCase() == Protocol.Message.PayloadCase.DEBUGAGENTDETACHED) {
                // Detach runs after forwarding, so the IDE receives the detach message before the
                // agent leaves the session.
                removeContext();
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred during handling message via channelRead0", e);
            // Rethrown after logging so Netty routes it to exceptionCaught. For example, a second
            // attach or a detach without an attach ends here with IllegalStateException.
            throw e;
        }
    }

    private void removeContext() {
        LOGGER.trace("Debug agent detaching agentId={}", agentId());
        if (channelContext == null)
            throw new IllegalStateException();
        session.detachDebugAgent(channelContext);
        channelContext.shutdown();
        LOGGER.trace("Debug agent detached, agentId={}", agentId());
        channelContext = null;
    }

    private void initContext(ChannelHandlerContext context, Protocol.Message message) {
        if (channelContext != null)
            throw new IllegalStateException();
        channelContext = new JavaChannelContext(context.channel(), message.getSenderId(), session.getSessionId());
        session.attachDebugAgent(channelContext);
        LOGGER.debug("Java debug agent context initialization completed. agentId={}", agentId());
    }

    private String agentId() {
        return channelContext != null ? channelContext.getAgentId() : "unknown";
    }
}
