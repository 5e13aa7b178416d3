package com.e1c.g5rt.debugger.server;

import com.e1c.g5rt.debugger.core.DebuggerException;
import com.e1c.g5rt.debugger.server.spi.IDebugSessionResolver;
import com.e1c.g5rt.debugger.server.spi.IOnSessionUnregistered;

/**
 * Session lookup, registration and shutdown, together with the unregistration and resolver
 * callbacks.
 */
public interface ISessionManager extends IOnSessionUnregistered, IDebugSessionResolver {
    /**
     * @param sessionId is session id.
     *
     * @return session by it's id or {@link ISession#NO_SESSION}
     */
    ISession getSession(String sessionId);

    /**
     * @param channel is IDE communication channel.
     *
     * @return registered session
     *
     */
    ISession registerSession(IIdeOutput channel) throws DebuggerException;

    /**
     * DebugServer.stop calls this before it stops the connections.
     */
    void shutdown();
}
