/*
 * Handles inbound messages from a web debugging client in the same way as the Java agent handler.
 * A DebugAgentAttached message creates and attaches a WebChannelContext, every message is
 * forwarded to the IDE while the session is active, and a DebugAgentDetached message detaches the
 * context after forwarding. In addition, each message's sender id is added to the context's
 * destination ids. If the channel unregisters while a context is still attached, the handler
 * detaches it and sends the IDE a server-sent DebugAgentDetached for it.
 */
package com.e1c.g5rt.debugger.server.internal.channelReaders;

import com.e1c.g5rt.debugger.core.Protocol;
import com.e1c.g5rt.debugger.server.IChannelOutput;
import com.e1c.g5rt.debugger.server.ISession;
import com.e1c.g5rt.debugger.server.ServerLoggerFactory;
import com.e1c.g5rt.utils.common.G5Preconditions;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;

/**
 * Класс WebClientMessageHandler обрабатывает сообщения полученные от клиента web отладки.
 */
public final class WebClientMessageHandler extends SimpleChannelInboundHandler<Protocol.Message> {

    private static final Logger LOGGER = ServerLoggerFactory.getLogger();

    private final ISession session;
    /**
     * Set by initContext and cleared by removeContext. A second attach while it is set, or a
     * detach while it is null, throws IllegalStateException.
     */
    private WebChannelContext channelContext;

    /**
     * Конструктор класса WebClientMessageHandler.
     * 
     * @param session сессия с клиентом web отладки
     */
    public WebClientMessageHandler(ISession session) {
        // The session is checked before it is stored. Every callback dereferences it, and so does
        // the constructor's own log line through sessionId().
        G5Preconditions.checkArgumentNotNull(session);
        this.session = session;
        LOGGER.debug("Initialized message handler for Web client for sessionId={}", sessionId());
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
        LOGGER.debug("Channel registered: agentId={}, sessionId={}", agentId(), sessionId());
        LOGGER.trace("channelContext={}", channelContext);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext context) {
        LOGGER.debug("channelUnregistered called, agentId={}, sessionId={}", agentId(), sessionId());
        if (channelContext != null) {
            LOGGER.debug("Detach Web client due to channel was unregistered: agentId={}, sessionId={}", agentId(),
                    sessionId());
            LOGGER.trace("channelContext={}", channelContext);
            // Only reached for a context that no detach message removed. After removeContext this
            // field is null, so the IDE is not notified twice.
            session.detachDebugAgent(channelContext);
            Protocol.DebugAgentDetached debugAgentDetached = Protocol.DebugAgentDetached.newBuilder()
                    .setAgentId(this.agentId()).build();
            Protocol.Message message = Protocol.Message.newBuilder().setSenderId(IChannelOutput.DEBUG_SERVER)
                    .setDebugAgentDetached(debugAgentDetached).build();
            session.sendToIDE(message);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.debug("Channel to web agent became inactive: agentId={}, sessionId={}.", agentId(), sessionId());
        LOGGER.trace("channelContext={}", channelContext);
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.error("Exception occurred on web client channel, agentId={}, sessionId={}", agentId(), sessionId());
        LOGGER.error("Exception caught.", cause);
        super.exceptionCaught(ctx, cause);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Protocol.Message message) {
        LOGGER.trace("channelRead from web client called: message={}, agentId={}, sessionId={}", message, agentId(),
                sessionId());
        LOGGER.trace("channelContext={}", channelContext);
        // The attach message is handled here and also forwarded below, so the IDE sees it too.
        if (message.getPayloadCase() == Protocol.Message.PayloadCase.DEBUGAGENTATTACHED) {
            LOGGER.trace("Got debugAgentAttached event. Initializing context.");
            initContext(context, message);
        }

        // Records every sender on this channel as a destination. For the attach message this
        // repeats the agent id, which the set ignores. Messages that arrive before attach or after
        // detach only log a warning, and they are still forwarded if the session is active.
        if (channelContext != null)
            channelContext.addTargetIfNotPresent(message.getSenderId());
        else
            LOGGER.warn(
                    "channelContext==null means than it was not initialized (debugAgentAttached message was not previously received by this handler={}",
                    this);

        // Runs after the attach and target bookkeeping, so both take effect even when the message
        // is dropped and the channel disconnected.
        if (!session.isActive()) {
            LOGGER.trace("Web client session is disabled, disconnecting: agentId={}, sessionId={}", agentId(),
                    sessionId());
            context.channel().disconnect();
            return;
        }

        LOGGER.trace("Forwarding message from web client to IDE: message={}, agentId={}, sessionId={}", message,
                agentId(), sessionId());
        session.sendToIDE(message);

        if (message.getPayloadCase() == Protocol.Message.PayloadCase.DEBUGAGENTDETACHED) {
            LOGGER.trace("Got DebugAgentDetached event. Removing context: sessionId={}", sessionId());
            // Removed after forwarding, so the IDE gets the detach message before the context
            // leaves the session. Later messages on this channel then reach the warning branch
            // above.
            removeContext();
            LOGGER.trace("Context removed: sessionId={}", sessionId());
        }
    }

    private void removeContext() {
        LOGGER.trace("Detaching web client: agentId={}, sessionId={}", agentId(), sessionId());
        if (channelContext == null)
            throw new IllegalStateException();
        session.detachDebugAgent(channelContext);
        channelContext.shutdown();
        LOGGER.trace("Web client detached: agentId={}, sessionId={}", agentId(), sessionId());
        channelContext = null;
    }

    private void initContext(ChannelHandlerContext context, Protocol.Message message) {
        if (channelContext != null)
            throw new IllegalStateException();
        channelContext = new WebChannelContext(context.channel(), message.getSenderId(), sessionId());
        session.attachDebugAgent(channelContext);
        LOGGER.trace("Web client context initialization complete: agentId={}, sessionId={}", agentId(), sessionId());
        LOGGER.trace("channelContext={}", channelContext);
    }

    private String sessionId() {
        return session.getSessionId();
    }

    private String agentId() {
        // Falls back to "unknown" so that log lines still work before attach and after detach.
        return channelContext != null ? channelContext.getAgentId() : "unknown";
    }

}
