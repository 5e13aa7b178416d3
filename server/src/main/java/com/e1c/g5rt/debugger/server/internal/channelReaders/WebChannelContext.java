/*
 * Wraps one Netty channel to a web debugging client as a session output, keyed by agent id and
 * session id. Its destination set starts with the agent id and grows as the web handler adds each
 * sender id it sees, so the set lists every id that has sent on this channel.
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
 * Класс реализующий интерфейс IDebugAgentOutput и хранящий информацию для взаимодействия с клиентом web отладки.
 */
public final class WebChannelContext implements IDebugAgentOutput {

    private static final Logger LOGGER = ServerLoggerFactory.getLogger();
    private static final String LOGGER_PREFIX = "WebDebugAgentOutput: {}";

    private final Channel channel;
    private final String agentId;
    private final String sessionId;

    private final HashSet<String> targets;

    public WebChannelContext(Channel channel, String agentId, String sessionId) {
        // Empty ids or a null channel are rejected with IllegalArgumentException. A null agentId
        // or sessionId fails earlier, with NullPointerException from isEmpty.
        if (agentId.isEmpty() || sessionId.isEmpty() || channel == null)
            throw new IllegalArgumentException();
        this.channel = channel;
        this.agentId = agentId;
        this.sessionId = sessionId;

        this.targets = new HashSet<>();
        this.targets.add(agentId);
    }

    @Override
    public Set<String> getDestinationIds() {
        // Returns the live set, so holders of it see later additions made by
        // addTargetIfNotPresent.
        return targets;
    }

    @Override
    public String getAgentId() {
        return agentId;
    }

    @Override
    public void send(Protocol.Message msg) {
        if (channel.isActive()) {
            LOGGER.trace(LOGGER_PREFIX, msg);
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

    public void addTargetIfNotPresent(String targetId) {
        // HashSet.add ignores duplicates, so a repeated sender leaves the set unchanged.
        targets.add(targetId);
    }

    @Override
    public String toString() {
        return "WebChannelContext{" + "channel=" + channel + ", agentId='" + agentId + '\'' + ", sessionId='"
                + sessionId + '\'' + ", targetsSize=" + targets.size() + '}';
    }
}
