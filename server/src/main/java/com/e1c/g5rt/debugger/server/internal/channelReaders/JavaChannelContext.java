/*
 * Wraps one Netty channel to a Java debug agent as a session output, recording the agent id and
 * session id it was attached under. Sends are written and flushed only while the channel is
 * active; otherwise they are dropped without error.
 */
package com.e1c.g5rt.debugger.server.internal.channelReaders;

import com.e1c.g5rt.debugger.core.Protocol;
import com.e1c.g5rt.debugger.server.IDebugAgentOutput;
import com.e1c.g5rt.debugger.server.ServerLoggerFactory;

import io.netty.channel.Channel;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Класс реализующий интерфейс IDebugAgentOutput и хранящий информацию для взаимодействия с Java отладочным агентом.
 */
public class JavaChannelContext implements IDebugAgentOutput {

    private static final Logger LOGGER = ServerLoggerFactory.getLogger();

    private final Channel channel;
    private final String agentId;
    private final String sessionId;
    /**
     * Destination ids this output answers to. The set starts with the agent's own id, and nothing
     * in this class adds to it.
     */
    private final HashSet<String> targets;

    /*
     * @param channel Netty канал
     * 
     * @param agentId Идентификатор агента
     * 
     * @param sessionId Идентификатор сессии
     */
    JavaChannelContext(Channel channel, String agentId, String sessionId) {
        // Package-private. The agent message handler creates it when an attach message arrives and
        // passes that message's sender id as agentId.
        this.channel = channel;
        this.agentId = agentId;
        this.sessionId = sessionId;
        this.targets = new HashSet<>();
        this.targets.add(agentId);
    }

    @Override
    public Set<String> getDestinationIds() {
        // Returns the live set, not a copy, so every caller shares the same instance.
        return targets;
    }

    @Override
    public String getAgentId() {
        return agentId;
    }

    @Override
    public void send(Protocol.Message msg) {
        if (channel.isActive()) {
            LOGGER.debug("Message from java debug agent to debug server: message={}", msg);
            channel.writeAndFlush(msg);
        }
    }

    @Override
    public boolean isActive() {
        return channel.isActive();
    }

    @Override
    public String getSessionId() {
        return this.sessionId;
    }
}
