package com.e1c.g5rt.debugger.server;

import com.e1c.g5rt.debugger.core.DebuggerException;

/**
 * Network side of the server, which {@link DebugServer} starts and stops.
 */
public interface IConnectionsService {

    /**
     * Starts accepting connections.
     *
     * @throws DebuggerException if the connections can't be opened, for example
     *         {@link AddressAlreadyInUseException}.
     */
    void start() throws DebuggerException;

    /**
     * Closes the connections and stops accepting new ones.
     */
    void stop();
}
