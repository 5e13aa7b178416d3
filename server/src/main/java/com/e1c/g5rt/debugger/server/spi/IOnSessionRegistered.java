package com.e1c.g5rt.debugger.server.spi;

/**
 * Callback carrying both the session identifier and its interactive infobase session identifier.
 */
public interface IOnSessionRegistered {

    void notifySessionRegistered(String sessionId, String interactiveInfobaseSessionId);
    
}
