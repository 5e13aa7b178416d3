package com.e1c.g5rt.debugger.server.spi;

/**
 * Callback carrying both the session identifier and the id of its application.
 */
public interface IOnSessionRegistered {

    void notifySessionRegistered(String sessionId, String applicationId);
    
}
