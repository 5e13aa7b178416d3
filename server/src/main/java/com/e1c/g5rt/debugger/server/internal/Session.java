/*
 * Represents one debug session: one IDE-side channel plus a map of debug agent channels keyed by
 * agent id. It routes protocol messages to all agents, to the agent owning a destination id, or to
 * the IDE. A read/write lock guards the agent map: attach, detach and shutdown take the write
 * lock, and sends take the read lock. Once shutdown sets the volatile stopped flag, sends do
 * nothing and newly attaching agents are shut down instead of stored. A non-calm shutdown reports
 * the session's end through the IOnSessionUnregistered callback given at construction.
 */
package com.e1c.g5rt.debugger.server.internal;

import com.e1c.g5rt.debugger.core.Protocol;
import com.e1c.g5rt.debugger.server.IChannelOutput;
import com.e1c.g5rt.debugger.server.IDebugAgentOutput;
import com.e1c.g5rt.debugger.server.IIdeOutput;
import com.e1c.g5rt.debugger.server.ISession;
import com.e1c.g5rt.debugger.server.ServerLoggerFactory;
import com.e1c.g5rt.debugger.server.spi.IOnSessionUnregistered;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.protobuf.TextFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;

public final class Session implements ISession {

    private static final Logger LOGGER = ServerLoggerFactory.getLogger();

    /**
     * SessionManager passes itself here, so a non-calm shutdown removes this session from its
     * registry.
     */
    private final IOnSessionUnregistered onSessionEnded;
    private final String token;
    private final String applicationId;
    private final String sessionId;

    /**
     * A plain HashMap, so every read and write of it goes through the lock below.
     */
    private final Map<String, IDebugAgentOutput> agents = new HashMap<>();
    private final IChannelOutput debugClientChannel;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private volatile boolean isStopped = false;

    /**
     * Rejects an IDE channel whose application or session id is null or empty, before any field is
     * set.
     */
    Session(IOnSessionUnregistered onSessionEnded, IIdeOutput debugClientChannel) {
        G5Preconditions.checkIsNotNullOrEmpty(debugClientChannel.getApplicationId(),
                "Application id can not be null or empty!"); //$NON-NLS-1$
        G5Preconditions.checkIsNotNullOrEmpty(debugClientChannel.getSessionId(),
                "Session id can not be null or empty!"); //$NON-NLS-1$

        this.onSessionEnded = onSessionEnded;
        token = debugClientChannel.getToken();
        applicationId = debugClientChannel.getApplicationId();
        sessionId = debugClientChannel.getSessionId();
        this.debugClientChannel = debugClientChannel;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public boolean isActive() {
        return !isStopped;
    }

    @Override
    public void detachDebugAgent(IDebugAgentOutput channel) {

        if (!channel.isActive()) {
            return;
        }

        // An agent bound to another session is logged and rejected with IllegalArgumentException;
        // the map is left as is.
        if (!channel.getSessionId().equals(sessionId)) {
            LOGGER.warn("Debug agent id={} detached, sessionId={}, expected sessionId={}", //$NON-NLS-1$
                    channel.getAgentId(), channel.getSessionId(), sessionId);
            throw new IllegalArgumentException("sessionId"); //$NON-NLS-1$
        }

        lock.writeLock().lock();
        try {
            agents.remove(channel.getAgentId());
        } finally {
            lock.writeLock().unlock();
        }

        LOGGER.debug("Debug agent id={} detached, sessionId={}", channel.getAgentId(), sessionId); //$NON-NLS-1$
    }

    @Override
    public void attachDebugAgent(IDebugAgentOutput channel) {
        // Checked before the lock; an agent arriving after shutdown is closed so it is not left
        // attached to a dead session.
        if (isStopped) {
            channel.shutdown();
            return;
        }

        if (!channel.isActive()) {
            return;
        }

        if (!channel.getSessionId().equals(sessionId)) {
            throw new IllegalArgumentException("sessionId"); //$NON-NLS-1$
        }

        G5Preconditions.checkIsNotNullOrEmpty(channel.getAgentId(), "targetId should not be null or empty."); //$NON-NLS-1$

        lock.writeLock().lock();
        try {
            // An agent id that is already present is replaced by the new channel; the old channel
            // is not shut down here.
            agents.put(channel.getAgentId(), channel);
        } finally {
            lock.writeLock().unlock();
        }

        LOGGER.debug("Debug agent id={} was attached, sessionId={}", channel.getAgentId(), sessionId); //$NON-NLS-1$
    }

    @Override
    public void shutdown(boolean isCalm) {

        // Repeat calls after the first return at once.
        if (isStopped) {
            return;
        }

        // Set before taking the lock, so sends and attaches that start from here on back off while
        // the channels are being closed.
        isStopped = true;

        LOGGER.debug("shutdown called: sessionId={}", sessionId); //$NON-NLS-1$

        lock.writeLock().lock();
        try {
            if (debugClientChannel.isActive()) {
                debugClientChannel.shutdown();
            }

            // Inactive agent channels are skipped rather than shut down again; all entries are
            // cleared either way.
            for (IChannelOutput channel : agents.values()) {
                if (channel.isActive()) {
                    channel.shutdown();
                }
            }
            agents.clear();
            // a calm shutdown comes from the session manager,
            // which removes the session itself.
            if (!isCalm) {
                onSessionEnded.onSessionUnregistered(sessionId);
            }
        } finally {
            lock.writeLock().unlock();
        }

        LOGGER.info("Session shutdown successfully: sessionId={}", sessionId); //$NON-NLS-1$
    }

    @Override
    public void sendToAllAgents(Protocol.Message message) {

        if (isStopped) {
            return;
        }

        lock.readLock().lock();
        try {
            for (IChannelOutput channel : agents.values()) {
                if (channel.isActive()) {
                    channel.send(message);
                }
            }

            // The whole message is rendered as text only when debug logging is on.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[To all targets]: message={}, sessionId={}", printNoEscape(message), sessionId); //$NON-NLS-1$
            }

        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void sendToTarget(Protocol.Message message) {

        if (isStopped) {
            return;
        }

        String targetId = message.getDestinationId();
        // A destination id is required; an empty one throws instead of silently dropping the
        // message.
        if (targetId.isEmpty()) {
            throw new IllegalArgumentException("targetId"); //$NON-NLS-1$
        }

        lock.readLock().lock();
        try {
            for (IDebugAgentOutput channel : agents.values()) {
                // Only the first active agent whose destination ids contain the target receives
                // the message. If no agent matches, the message is dropped without error.
                if (channel.isActive() && channel.getDestinationIds().contains(targetId)) {
                    channel.send(message);

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("[To debugTargetId={}]: message={}, sessionId={}", //$NON-NLS-1$
                                targetId, printNoEscape(message), sessionId);
                    }
                    return;
                }
            }

        } finally {
            lock.readLock().unlock();
        }
    }

	@Override
	public void sendToIDE(Protocol.Message message) {

		if (isStopped) {
			return;
		}

		// No lock is needed because the IDE channel is fixed at construction.
		if (debugClientChannel.isActive()) {
			debugClientChannel.send(message);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("[To IDE]: message={}, sessionId={}", printNoEscape(message), sessionId); //$NON-NLS-1$
			}
		}
	}

    /**
     * Renders the message in protobuf text format without escaping non-ASCII characters, so
     * non-Latin text stays readable in logs.
     */
    private static String printNoEscape(Protocol.Message message) {
        return TextFormat.printer().escapingNonAscii(false).printToString(message);
    }
}
