package com.e1c.g5rt.debugger.core;

/**
 * A session with the requested id is already registered.
 */
public final class SessionAlreadyExistsException extends DebuggerException {

    public SessionAlreadyExistsException() {
        super("Session with this id already exists.");
    }
}
