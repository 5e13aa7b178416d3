package com.e1c.g5rt.debugger.server;

import com.e1c.g5rt.debugger.core.Protocol;

/**
 * A set of methods that must be implemented to support functioning with {@linkplain DebugServer}.
 * The main operation it provides is message sending methods.
 *
 * Implementation must check channel is active before sending and shutting down.
 *
 */
public interface IChannelOutput {

    /**
     * Sender id for messages that the server itself produces, as in shutdown below.
     */
    String DEBUG_SERVER = "debugServer";
    /**
     * Method for accepting message and sending messages back.
     * It is necessary that debug server be able to cut off connection from a client and user must be able to identify user.
     * @param message is message from debug server.
     */
    void send(Protocol.Message message);

    /**
     * Returns whether connection is active.
     * If the connection was closed, all attempts to change the session state
     * should not succeed.
     *
     * @return is debugger channel is active.
     */
    boolean isActive();

    /**
     * Returns session's unique identifier.
     *
     * @return session's identifier.
     */
    String getSessionId();

    /**
     * Method closes a session, when debugger server decides to close a connection.
     */
    default void shutdown() {
        // The default only sends a SessionClosed message on this channel. Closing the connection
        // is left to the implementation.
        send(Protocol.Message.newBuilder()
                    .setSenderId(DEBUG_SERVER)
                    .setSessionClosed(Protocol.SessionClosed.newBuilder().build())
                    .build());
    }
}
