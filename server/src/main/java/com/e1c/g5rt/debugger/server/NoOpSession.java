/*
 * Placeholder session that ISession exposes as NO_SESSION: attach, detach, shutdown and every send
 * do nothing, the id, application id and token getters return empty strings, and isActive is
 * false.
 */
package com.e1c.g5rt.debugger.server;

import com.e1c.g5rt.debugger.core.Protocol;

/**
 * NoOp implementation of {@link ISession}.
 */
final class NoOpSession implements ISession {

    @Override
    public void detachDebugAgent(IDebugAgentOutput channel) {

    }

    @Override
    public void attachDebugAgent(IDebugAgentOutput channel) {

    }

    @Override
    public void shutdown(boolean isCalm) { }

    @Override
    public String getSessionId() {
        return "";
    }

    @Override
    public String getApplicationId() {
        return "";
    }

    @Override
    public void sendToAllAgents(Protocol.Message message) {
    }

    @Override
    public void sendToTarget(Protocol.Message message) {
    }

    @Override
    public void sendToIDE(Protocol.Message message) {

    }

    @Override
    public String getToken() {
        return "";
    }

    /**
     * False, together with the empty id, lets callers such as JavaDebugAgentPipeline reject this
     * placeholder as an obsolete session.
     */
    @Override
    public boolean isActive() {
        return false;
    }
}
