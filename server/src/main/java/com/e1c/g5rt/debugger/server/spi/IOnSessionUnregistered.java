/*
 * Single-method callback taking only a session identifier, with no application id.
 */
package com.e1c.g5rt.debugger.server.spi;

public interface IOnSessionUnregistered {

    void onSessionUnregistered(String sessionId);
    
}
