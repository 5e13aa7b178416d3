package com.e1c.g5rt.debugger.server;

import com.e1c.g5rt.debugger.core.Protocol;

public interface ISession {

    /**
     * Shared instance returned instead of null when a session is not found. It ignores every call
     * and is never active.
     */
    ISession NO_SESSION = new NoOpSession();

    /**
     * Debug agent channel detach.
     * Debug agent was attached in {@link #attachDebugAgent} method.
     *
     * @param channel is debug agent connection channel.
     */
    void detachDebugAgent(IDebugAgentOutput channel);

    /**
     * Creates debug agent.
     *
     * @param channel is debug agent connection channel.
     */
    void attachDebugAgent(IDebugAgentOutput channel);

    /**
     * Closes session.
     *
     * @param isCalm is determines whether session must be closed without {@link Protocol.SessionClosed}
     */
    void shutdown(boolean isCalm);

    /**
     * Returns session's id.
     *
     * @return session's id.
     */
    String getSessionId();

    /**
     * Id of the application that the session debugs.
     */
    String getApplicationId();

    /**
     * Sends message to all debug agents.
     *
     * @param message is protocol {@linkplain Protocol.Message}.
     */
    void sendToAllAgents(Protocol.Message message);

    /**
     * Sends message to target.
     *
     * @param message is protocol {@linkplain Protocol.Message}.
     */
    void sendToTarget(Protocol.Message message);

    /**
     * Sends message to IDE.
     *
     * @param message is protocol {@linkplain Protocol.Message}.
     */
    void sendToIDE(Protocol.Message message);

    /**
     * @return IDE-generated debug token
     */
    String getToken();

    /**
     * Returns whether session channel is active.
     * If the chanel was close, all attempts to change session state
     * should not succeed.
     *
     * @return activity is session channel.
     */
    boolean isActive();
}
